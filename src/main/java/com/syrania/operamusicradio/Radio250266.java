/*
 * An activity that lists a radio playlist in a RecyclerView and drives a bound AudioService for
 * playback. It mirrors the service's state in the play, pause and stop controls, the seek bar, the
 * time text and the title. onStart binds the player service and registers three local broadcast
 * receivers, and onStop undoes both, so UI updates only arrive between those calls. An expandable
 * playlist is loaded or expanded by the playlist manager service, whose broadcasts replace the
 * playlist field and pass it to the player through synchronizePlaylist; a static playlist is built
 * directly from resource arrays. Context and options menus lead to playback, cache downloads,
 * sharing, setting system sounds behind storage and write-settings permission checks, and a track
 * info dialog filled by background tasks.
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

public class Radio250266 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener
{

    // Ad display
    private static boolean initialized = true;
    /**
     * One static checker is shared by every instance of this activity; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Holds the last real toolbar swatch color from onToolbarSwatchReady, so the inflated music
     * controls bar can be painted to match the toolbar.
     */
    private int toolbarColor;

    /**
     * After the base class's delayed ad load, this also fills the content ad container. onCreate
     * makes the same loadContentAd call directly, so the container can be filled twice.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives the player service's local broadcasts for state, position, now-playing text, track
     * and error actions, which onStart registers. Every broadcast is ignored unless the service is
     * playing a playlist that matches this activity's playlist, so playback of another list never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must be a PlaybackState constant name. Enum.valueOf throws on a
            // missing or unknown name, so the service has to send one with every STATE_CHANGED
            // broadcast.
            if ("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                RecyclerView.Adapter adapter;

                switch (playerState) {
                // A new track is starting. The title comes from the service, the pause button
                // replaces play, any pause blink stops with the time left visible, and the seek
                // bar and time reset to zero so the previous track's position is not shown.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // refreshPlaybackUi reloads the title and position and restarts the one-second
                // progressUpdater. The button swap follows, and the blink from a previous pause is
                // stopped with the time forced visible.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused playback shows the play button again and starts the blink timer, whose
                // runnable toggles the time text between visible and invisible on every tick.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                // seekBar is nulled in onStop, so it is looked up again here before being reset.
                // The title is cleared unless it already shows the no-track string, which leaves
                // that message in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    break;
                }

                // List rows reflect per-track playback state, so every state change redraws the
                // whole adapter rather than a single row.
                adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar when one is cached and always refresh the
                // time text through TimeFormatter. The else branch keeps the time text updating
                // when the layout has no seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }


            } else if ("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // A missing or empty text becomes the no-track string. A non-empty text is blanked
                // instead when the service is stopped and the title does not already read
                // no-track, so an update that arrives after stop cannot bring a title back.
                String nowPlayingText = intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message. A broadcast without a
                // message leaves the current title unchanged.
                String errorText = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the current one, a missing saved playlist triggers a fresh expansion, and an expansion error
     * stops the refresh progress that expandPlaylist started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // wasPlaying is computed before the field is replaced, because matches must
                // compare against the old playlist. It is true when the service has no playlist
                // yet or plays one matching the current list, and false without a bound service.
                boolean wasPlaying = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);

                // Every loaded playlist gets repeat OFF and the mode from getShuffleMode,
                // overriding whatever modes were stored in the saved file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot instead of the intent. A
                // null result means there is nothing to apply, and the broadcast is then ignored.
                Playlist newPlaylist = Radio250266_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // synchronizePlaylist copies the service's current index and playback state
                    // into the new list and hands it to the service. The adapter is then rebound
                    // and the list written back through the manager.
                    synchronizePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();

                    // When the service was idle or playing this list, it is given the new object
                    // again, so it plays the freshly loaded playlist instead of the old one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The receiver only starts blinking on a Paused broadcast, so a list that is
                    // loaded while playback is already paused has to start the blink here.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist exists, so one is built from the resource arrays. The
                // result comes back as a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();

            } else if ("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // This is the same replacement as the loaded case, except that the list is not
                // saved here, because expandPlaylist already asks the manager to save after
                // expanding.
                boolean wasPlaying = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio250266_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);

                    updatePlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, whether or not a playlist came back, so the refresh menu
                // item stops showing progress.
                stopRefreshAnimation();

            } else if ("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must be a PlaylistStatus name, and valueOf throws on an unknown
                // one. Only ERROR_EXPANDING has an effect here: it stops the refresh progress
                // started by expandPlaylist.
                String statusString = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This preference file holds the shuffle and repeat settings under PLAYLIST_MODE and
     * REPEAT_MODE; MODE_PRIVATE limits it to this app.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syrania.operamusicradio.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * True only while the service is bound, a playlist is loaded, and Playlist.matches accepts the
     * service's playlist. Most UI updates in this class are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Supplies the shuffle mode stamped onto every loaded, expanded or newly built playlist. The
     * local starts as SEQUENTIAL, and that is the value the method returns.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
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
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
     * different object. The mode name is stored under PLAYLIST_MODE with a synchronous commit. A
     * toast follows only for a non-empty message, so the options menu items, which pass null,
     * change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Follows the same steps as setPlaylistMode for repeat. The service is told through
     * setRepeatMode, the local playlist field is set directly, and the mode name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one listener, so the listener must tell
     * them apart by its which argument. A back press or an outside touch goes to cancelListener,
     * so callers have to clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(Radio250266.this);

        alertDialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is reused, so quick successive messages replace each other's text instead of
     * queuing. A null or empty message shows nothing.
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
     * Reported to the base class as this activity's analytics type.
     */
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250266_activity_title);
    }

    /**
     * These views are cached. seekBar and trackTitleView are nulled in onStop and looked up again
     * lazily, by the Stopped handler and by setTrackTitle.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on first use by showToast and then kept for the activity's lifetime.
     */
    private Toast toast = null;

    /**
     * Set in onCreate. playTrack, the prev and next buttons and several menu actions call
     * recycler.getAdapter without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Default tints used until applyToolbarTheme sets colors from the theme or the toolbar swatch.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;

    /**
     * The playlist shown in the list. It is replaced by loaded or expanded playlists, and on bind
     * by the service's own instance when that instance matches.
     */
    private Playlist playlist;
    /**
     * Set when playerConnection connects and nulled in onDestroy; callers guard against null
     * before using it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheBindingTask cacheSession;

    /**
     * serviceBinding records that a bind was already requested, so onStart does not bind again;
     * serviceBound turns true once the connection is made. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Connection to the audio cache service. On connect it selects CACHE_FILE as the current cache
     * and passes this activity's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service, and the cast requires that the
            // service return a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache(CACHE_FILE);
            cacheService.mergeAndDelete("Radio250266_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * On connect, the UI is refreshed from the service, a pause blink is resumed if needed, and
     * the two playlists are reconciled. A pending autoplay request from the launching intent is
     * then played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {

                    Playlist playlist2 = audioService.getPlaylist();
                    // A non-empty service playlist that matches replaces the local one, so index
                    // and playback state live in a single object. The adapter is rebound to it so
                    // the rows show that state. A non-empty playlist that does not match is left
                    // alone.
                    if (playlist2 != null && playlist2.size() != 0) {
                        if (playlist.matches(playlist2)) {
                            playlist = playlist2;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist2);
                            }
                        }
                    } else {
                        // The service has nothing to play, so it receives this playlist with
                        // autoplay turned off and waits for an explicit play.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // AutoPlayTrack from the intent takes precedence over pendingRefresh, and both
                    // are consumed so the track plays only once per launch. For example,
                    // AutoPlayTrack 2 plays index 2 and then resets autoPlayTrack to -1 and
                    // pendingRefresh to false.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    private boolean cacheBound;

    // CacheSyncTask - sync with cache service
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, read from the background thread. It must be set before execute,
         * because doInBackground dereferences it first.
         */
        Radio250266 activity;

        /**
         * Reconciles cache entries with the files on disk and with the player's state, off the
         * main thread. Marked entries whose file has gone are unmarked, DOWNLOADED entries are
         * marked or reset to NONE, QUEUED entries start downloading when online, and PLAYING,
         * STREAMING and PAUSED follow the service's current item. The result tells onPostExecute
         * whether the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            boolean updateNeeded = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // hasNetwork holds storage availability and downloadAllowed holds connectivity.
                // Storage availability decides whether cached files count as present, and
                // connectivity gates new downloads.
                boolean hasNetwork = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isOnline();

                if (activity.audioService != null){

                    boolean thePlaylistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so no entry of this playlist is treated as the current one.
                    AudioItem currentItem = thePlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    updateNeeded = false;

                    // The loop checks isCancelled on every pass, so a cancel from onStop ends the
                    // scan early. Null items are skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.uri;
                        boolean thisIsCurrentItem = item.isSameAs(currentItem);
                        CacheItem cacheItem;

                        // Cache entries are examined only for URIs the cache service reports
                        // ready. Other items skip these checks but can still be marked as the
                        // playing item below.
                        if (activity.cacheService.isReady(audioUri)) {

                            cacheItem = activity.cacheService.getCacheItem(audioUri);

                            // A marked entry stays marked only while storage is available and its
                            // file still exists on disk.
                            if (cacheItem.marked) {

                                if (!(hasNetwork && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setMarked(audioUri, false);
                                    updateNeeded = true;
                                }

                            } else {

                                // Check cache status
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // An unmarked DOWNLOADED entry becomes marked when its file is
                                    // present; otherwise it resets to NONE so it can be downloaded
                                    // again. Either way the list needs redrawing.
                                    if (hasNetwork && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(audioUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED entries start downloading only when online, and only for
                            // downloadable items that are not live. Live streams are never sent to
                            // the cache.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable()) {
                                    if (!item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }

                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state on any item other than the
                                // service's current item in this playlist is out of date and
                                // becomes STOPPED.
                                if (!thePlaylistIsPlaying || !thisIsCurrentItem) {
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }

                        // The current item's entry becomes STREAMING or PLAYING depending on how
                        // the service plays it, or PAUSED. A current item that is stopped keeps
                        // its state.
                        if (thePlaylistIsPlaying && thisIsCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                }
                                updateNeeded = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                updateNeeded = true;
                            }

                        }
                    }

                } else {

                    // Without a player service only the file-presence checks run, and playback
                    // states are left as they are.
                    int count = activity.playlist.size();

                    updateNeeded = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.uri;
                        CacheItem cacheItem;

                        if (activity.cacheService.isReady(audioUri)) {
                            cacheItem = activity.cacheService.getCacheItem(audioUri);

                            if (cacheItem.marked) {

                                if (!(hasNetwork && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setMarked(audioUri, false);
                                    updateNeeded = true;
                                }

                            } else {

                                // Check cache status
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (hasNetwork && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setMarked(audioUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService tempService = activity.cacheService;

            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onPostExecute(Object resultValue) {

            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean updateNeeded = (Boolean) resultValue;

            if (!isCancelled()) {
                if (updateNeeded.booleanValue()) {
                    if (activity.recycler != null) {
                        // refresh the list
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the path the
     * service builds for that name exists. Without a cache service every file counts as absent.
     */
    private boolean isCachedFilePresent(String cacheFilename) {
        return cacheService != null && cacheFilename != null && cacheFilename.length() > 0
            && new File(cacheService.getCachePath(cacheFilename)).exists();
    }

    // Brings an updated playlist in line with the one the audio service is playing
    private void synchronizePlaylist(Playlist newPlaylist) {

        // Without a service or a new playlist, nothing is synchronized or handed over.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                // When the service's playlist isEqualTo the current field, the new list keeps its
                // own index. Otherwise a service playlist that does not match the new one means
                // the service is playing something else, and the method returns without touching
                // the service.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The index carried over is the service's current index if its item is the one
                    // being played. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI. For example, a service index of 4 whose item
                    // sits at 6 in the new list gives 6; an item that is not found gives -1. Only
                    // a valid index is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so the rows and
                // savePlaylistState report what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is reached when the service has no playlist, or its playlist is equal to or
            // matches the new one; in each case the new list becomes the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Refresh support
    private boolean progressWhenReady;
    /**
     * progressWhenReady records a refresh-progress request made before the options menu existed,
     * and onCreateOptionsMenu applies it once refreshMenuItem is set. needRefreshAction keeps the
     * refresh item in the menu and is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    /**
     * Shows the progress action view on the refresh item. If the menu has not been created yet, as
     * when expansion starts from onCreate, the request is recorded in progressWhenReady instead.
     */
    private void updateRefreshMenu() {

        boolean doProgress = true;

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            doProgress = false;

        }

        progressWhenReady = doProgress;
    }

    /**
     * Clearing the action view restores the refresh item's icon. Any deferred request is dropped
     * too, so a later menu creation does not start the progress again.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        }

        progressWhenReady = false;

    }

    // Track Info support
    boolean showingTrackInfo;
    /**
     * State of the track info dialog. It survives recreation through onSaveInstanceState and
     * onCreate; showingTrackInfo is set when the dialog is shown and cleared by its OK and cancel
     * handlers.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoTask is the running info task and pendingItem the item it fetches for. pendingItem
     * is saved with the instance state; when it is restored, onCreate loads the playlist with a
     * max age of 0.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem;
    /**
     * A URI that isNewTrackInfo treats as already known. For a live item equal to it, the stream
     * info task is skipped and empty stats are shown. It is saved and restored with the instance
     * state, and volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;

    // Intent extras support
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack is the index from the AutoPlayTrack extra, or -1 for none. pendingRefresh asks
     * for the first track to play once the service and playlist are both ready. Both are cleared
     * after use.
     */
    private boolean pendingRefresh;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Station ID support
    int stationId = -1;

    /**
     * A ringtone request parked while a permission dialog or the system settings screen is open. A
     * value of -1 in either field means nothing is pending, and each path that completes or
     * abandons the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23, writing system settings needs a special grant, which Settings.System.canWrite
     * checks. Earlier versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package. Request code 50 brings the outcome back to onActivityResult, which resumes the
     * request. Declining or cancelling the dialog clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int requestIndex) {

        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The settings screen returns no grant result, so the permission is checked again. A grant
        // resumes the parked request through handleRingtoneRequest, which still asks for storage
        // permission when needed; a refusal clears it.
        if (requestCode == 50) {
            // Got results from the Settings screen. See if we have "write settings" permission...
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    handleRingtoneRequest(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Permissions support
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1, 2 and 3 are the sound types that handleRingtoneRequest passes when it
        // asks for storage permission. A grant sets the parked track as the ringtone, notification
        // or alarm sound. The pending request is cleared afterwards whatever the outcome,
        // including for codes handed to the base class.
        switch (requestCode) {

        case 1:
            // Ringtone

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // Notification

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // Alarm

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    // Phone support
    private boolean hasTelephony() {

        // The device is treated as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
        // missing manager also counts as a phone.
        boolean retVal = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {

            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                retVal = false;
            }

        }

        return retVal;
    }

    /**
     * Tints the playback buttons and time and title texts. A swatch of -1 means none, so the text
     * color of the theme named by the toolbar_theme attribute is used; with no such theme the
     * previous themeColor stays. The accent color follows themeColor unless that theme supplies
     * its own. onCreate passes -1, and onToolbarSwatchReady passes the real text color.
     */
    private void applyToolbarTheme(int swatchColor) {

        int toolbarTheme;

        if (swatchColor == -1) {
            // Use toolbar theme color if theme:style set
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        themeAccentColor = themeColor;

        // Use toolbar theme accent color if theme:style set
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), themeColor);
        }

        // Apply the theme color to the playback controls
        ImageView appImage = (ImageView) findViewById(R.id.play);
        if (appImage != null) {
            appImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView appImage2 = (ImageView) findViewById(R.id.pause);
        if (appImage2 != null) {
            appImage2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusText = (TextView) findViewById(R.id.track_title);
        if(statusText != null) {
            statusText.setTextColor(themeColor);
        }

        TextView statusText2 = (TextView) findViewById(R.id.time_current);
        if(statusText2 != null) {
            statusText2.setTextColor(themeColor);
        }

        ImageView appImage3 = (ImageView) findViewById(R.id.stop);
        if (appImage3 != null) {
            appImage3.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    // Seekbar update support
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible, which produces the blink shown
     * while paused. stop() leaves whatever visibility the last tick set, so callers set the view
     * VISIBLE after stopping it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread together with the activity. showTrackInfo posts its dialog work
     * through it, so the views are touched on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays, rescheduling itself through the
     * seek bar or the time view. It stops rescheduling as soon as the service is no longer
     * playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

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
                            seekBar.postDelayed(progressUpdater, 1000);
                        }

                    } else {

                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }

                    }
            }
        }

    };

    /**
     * The time view is looked up lazily, so updates can arrive before the view is cached; a layout
     * without it ignores the text.
     */
    private void setTimeText(String timeString) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(timeString);
        }

    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, then scrolls to the row
     * that savePlaylistState stored under listIndex. If the service is bound, a pending autoplay
     * track or refresh is played only when the service is stopped, or paused on another playlist,
     * so ongoing playback of this list is not restarted.
     */
    private void updatePlaylistView() {

        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio250266);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastSeenIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastSeenIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingRefresh) {

                boolean wasPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // pendingRefresh is also cleared after an autoplay request, so a single launch never
            // triggers two starts.
            pendingRefresh = false;
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to PLAYLIST_FILE. The
     * playlist travels through the manager's static slot, which is set before the service starts.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
            "com.syrania.operamusicradio.Radio250266.PlaylistManager.action.SAVE",
            null, this, Radio250266_PlaylistManager.class);

        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Radio250266_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's playback
     * state name and current index, in this activity's preferences. Here only listIndex is read
     * back, by updatePlaylistView.
     */
    private void savePlaylistState() {

        int position = 0;
        String playerState;

        if (layoutManager != null) {

            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", position);

                    if (playlist != null) {

                        playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);

                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    // ========
    // Service
    // ========

    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of play and pause is shown. Pause appears only when playing is true and the
        // service is playing this playlist, so playback of another list keeps the play button
        // visible.
        boolean show = false;

        if (playing) {

            if (isPlayingThisPlaylist()) {
                show = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * statusText remembers the last title, so it survives recreation and lets the receivers
     * compare it with the no-track string.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String statusText;

    /**
     * Makes trackNumber current, hands the playlist to the service and sends its play action with
     * that index. Nothing is sent without a service, or when the adapter has no item at that
     * position. If the connection is down, the service is bound again with the same intent;
     * otherwise the UI refreshes immediately.
     */
    private void playTrack(int trackNumber) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackNumber);
        }

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());

                intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackNumber);

                startService(intent);
                // refreshPlaybackUi reloads the title only when trackTitleView is null, so
                // clearing it here makes the new track's title appear.
                trackTitleView = null;

                if (!serviceBound) {

                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Storage write permission is needed before a sound can be set. Without it the request is
     * parked and either explained first in a confirm dialog, when the system asks for a rationale,
     * or requested directly. The sound type doubles as the request code, so
     * onRequestPermissionsResult knows which sound to set. With permission, types 1, 2 and 3 map
     * to ringtone, notification and alarm, and other types are dropped.
     */
    private void handleRingtoneRequest(int ringtoneType, int trackNumber) {

        pendingRequestType = ringtoneType;
        pendingRequestIndex = trackNumber;

        // Request permission
        if (ContextCompat.checkSelfPermission(Radio250266.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio250266.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250266.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    });

            } else {

                ActivityCompat.requestPermissions(Radio250266.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }

            return;

        } else {

            // Already got permission

            switch (ringtoneType) {
            case 1:
                setRingtoneFor(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFor(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFor(trackNumber, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Unknown type
                break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }

    }

    // Ringtone support
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags, with ringtoneMenuEnabled and shareMenuEnabled, are all false here, so
     * onCreateItemContextMenu adds only the track info entry and the matching context actions fall
     * through.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    // Share support
    private boolean shareMenuEnabled = false;

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int typeNameId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    /**
     * Validates before handing the job to SetRingtoneService. External storage must be mounted, a
     * playlist loaded, the index valid and the item not a live stream, and a ringtone also needs a
     * device with telephony. Each failure shows a toast and stops; on success the item, the
     * playlist folder and the type are sent.
     */
    private void setRingtoneFor(int trackNumber, int ringtoneType) {

        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            Toast.makeText(
                Radio250266.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio250266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist.isValidIndex(trackNumber)) {
            selectedItem = playlist.getItem(trackNumber);
        }

        if (selectedItem == null) {
            Toast.makeText(Radio250266.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLive()) {
            Toast.makeText(
                Radio250266.this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;

        } else if (!hasTelephony() && ringtoneType == 1) {
            // A type of 1 equals RingtoneManager.TYPE_RINGTONE, so notification and alarm sounds
            // are still allowed on devices without telephony.
            Toast.makeText(Radio250266.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // All seems well. Send the intent.
        Intent intent = new Intent(Radio250266.this, SetRingtoneService.class);

        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Lower-cases the constant and appends _event, which gives radio_event.
     */
    private static String getAnalyticsEvent() {

        final String analyticsEvent = "Radio";

        return analyticsEvent.toLowerCase() + "_event";
    }

    /**
     * Builds a template playlist with a folder, the modes and this class name as its id, stores it
     * in the manager's static slot, and asks the manager to expand it from the four track resource
     * arrays and save it to PLAYLIST_FILE. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh item shows progress until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.syrania.operamusicradio.Radio250266.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio250266_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio250266/radio_playlist_889780_740234_250266";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        playlistBuilder.playlistId = getClass().getName();

        Radio250266_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250266_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250266_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250266_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250266_track_types);

        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Asks the manager to load PLAYLIST_FILE, sending maxAge as the MAX_AGE_MILLISECS extra.
     * onCreate passes one day or 0, and onRestart passes 86400000, which is also one day. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent playlistManagerIntent = new Intent("com.syrania.operamusicradio.Radio250266.PlaylistManager.action.LOAD", null, this,
            Radio250266_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playlistManagerIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistManagerIntent);
    }

    // Called by the track info callbacks
    static void showTrackInfo(Radio250266 radio, AudioItem item, ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    /**
     * These static helpers each clear one field on the given activity and return the cleared
     * value.
     */
    static int resetTrackInfoScroll(Radio250266 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio250266 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Radio250266 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Drops the task and the pending item, then on the main thread removes the progress dialog,
     * formats the listener stats, fills the track info fields and shows the info dialog, whose
     * views onPrepareDialog then fills.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        // Clean up
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statsText;
                    String br = System.getProperty("line.separator");

                    // Null stats or the instance returned by ListenerStats.empty() mean there is
                    // no stream data, so only the item's title and description are shown.
                    if (stats == null || stats == ListenerStats.empty()) {

                        trackInfoTitle = item.title;
                        statsText = "";

                    } else {

                        // Builds the stats text: a status line, then current and unique listeners,
                        // peak, maximum and bitrate, joined with the system line separator.
                        StringBuilder sb = new StringBuilder();

                        // Title
                        if (stats.getSongTitle().length() > 0) {
                            // A song title from the stream follows the item title after a blank
                            // line. For example, item title S and song T give S, an empty line,
                            // then T.
                            sb.append(item.title).append(br).append(br).append(stats.getSongTitle());
                            trackInfoTitle = sb.toString();
                            sb.setLength(0);
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Online or Offline
                        sb.append(getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));

                        statsText = sb.toString();
                    }

                    trackInfoShoutcast = statsText;
                    // Artist, album and year are emptied here, so onPrepareDialog hides those rows
                    // for info shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records Valid or Invalid depending on whether
                    // isNewTrackInfo accepts this URI.
                    String label = "Invalid " + TRACK_INFO_PAGE_NUM + ".html";

                    if (isNewTrackInfo(item.uri)) {
                        label = "Valid " + TRACK_INFO_PAGE_NUM + ".html";
                    }

                    Analytics.logEvent("Radio", "Show Track Info", label);

                }
            });

        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, and true otherwise. While
     * lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String audioSrc) {

        if (audioSrc == null) {
            return false;
        }

        if (!audioSrc.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Formats share text for a track: the title, followed by the artist, album and year in
     * parentheses separated by commas. For example, title A, artist B and year 1990 with no album
     * give A (B, 1990), and title A with only album C gives A (C). An item with no title uses only
     * its URI. The text is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {

        String text = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // A shareable item gets its URI appended after a space, or without the space when
                // the title is empty.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;

            } else {

                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared checker whether a parent can be reached under the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies audio_main, which onCreate expects to contain the music_controls stub and the
     * recycler view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in order: the controls stub, the button listeners, the list, the intent
     * extras and the saved state, and finally the playlist. An expandable playlist is loaded
     * asynchronously through the manager unless a load or expansion is already running; a static
     * one is built from resources immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250266_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            // The stub is replaced by radio_controls, and NO_ID keeps the inflated layout's own
            // id. The play, pause and stop lookups below only find their views after this
            // inflation.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip re-measuring itself on
        // adapter updates.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        // Intent extras support
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a track to start once the service and the playlist are both
            // ready; -1 means no request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        boolean restoredNonConfigState = false;


        // Saved Instance State
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending info request marks the state as restored, which forces a fresh
            // playlist load with a max age of 0.
            if (pendingItem != null) {
                restoredNonConfigState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was shown before recreation.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Initialize the playlist
        if (!Radio250266_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist available - either load from playlist.json, or build it now
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250266_track_types, R.array.Radio250266_track_files);
            // An expandable playlist keeps the refresh action and is loaded from PLAYLIST_FILE by
            // the manager. It arrives later through PLAYLIST_LOADED, or through expansion after
            // PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {

                needRefreshAction = true;

                // Check the age of the file - if it's been stored away for a while, automatically expand it
                int oneDay = 1000 * 60 * 60 * 24;
                // oneDay is 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes.
                // An open info dialog or a restored request passes 0 instead.
                long maxAge = oneDay;

                if (showingTrackInfo || restoredNonConfigState) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // No need for expansion complexity, the playlist is static

                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // A static playlist is built synchronously from the four resource arrays with the
                // same folder, modes and id as the expanded one, then bound to the list at once.
                playlistBuilder.folder = "Radio250266/radio_playlist_889780_740234_250266";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Radio250266_track_files, R.array.Radio250266_track_titles, R.array.Radio250266_track_descriptions, R.array.Radio250266_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;

                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();
                updatePlaylistView();
            }

        } else {

            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. On a fresh start the expandable flag is computed here; after recreation it
            // was restored from the bundle. A running expansion shows refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio250266_track_types,
                    R.array.Radio250266_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio250266_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colors apply until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarTheme(-1);
    }

    private int lastRotation = -1;
    private boolean retainingNonConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingNonConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingNonConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed: an EXPANDED status
     * triggers a new expansion, and SAVED triggers a reload with a max age of 86400000 ms. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio250266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info task so it stops working for a destroyed activity, and drops the
     * service reference. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A real swatch also paints the controls bar. The text color then tints the controls through
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Pulls the current state from the service when it plays this playlist. That means the title,
     * reloaded only when trackTitleView is null after onStop or playTrack cleared it, then the
     * formatted position or 0:00, the progress poller while playing, and the play and pause
     * buttons.
     */
    private void refreshPlaybackUi() {

        int position;

        if (audioService != null) {

            if (isPlayingThisPlaylist()) {

                if (audioService.hasTrack()) {

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }

                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * PLAYLIST_FILE is the manager's save file for this activity; CACHE_FILE is the cache selected
     * when the cache service connects.
     */
    private static final String PLAYLIST_FILE = "Radio250266_playlist.json";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Binds the player service once per start and stop cycle, then registers the three local
     * receivers. Each receiver is created only when null, so registration is never duplicated. The
     * closing refresh does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Service binding
        if (!serviceBound) {
            // serviceBinding stays true until onStop, so a bind in progress is not repeated. The
            // START action and player type 3 travel with the bind intent.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent =
                    new Intent("com.syrania.operamusicradio.audio.action.START",
                    null,
                    this, AudioService.class);
                startIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio250266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync task, unbinds the player, and unregisters the receivers that onStart
     * registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio250266_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cache & Sync
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {

            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The dropped views are looked up again on next use, which also makes refreshPlaybackUi
        // reload the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Transport buttons send intents to the service. Play always hands over the local playlist and
     * its current index, or 0 without a playlist, so pressing play switches the service to this
     * list. Prev and next go to the service only when it plays this list; otherwise they just move
     * the local index and redraw. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {

        int itemId;

        if (v != null) {

            itemId = v.getId();
            if (itemId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    } else {
                        track = 0;
                    }
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", track);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio250266");
                    return;
                }

            } else if (itemId == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

            } else if (itemId == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

            } else if (itemId == R.id.prev) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (itemId == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (itemId == R.id.indicator_shuffle) {
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if (itemId == R.id.indicator_repeat) {
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates each managed dialog once; their contents are filled on every showing by
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:

            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog =
                new AlertDialog.Builder(Radio250266.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            return dialog;

        case DIALOG_GETTING_TRACK_INFO:

            dialog = new ProgressDialog(this);

            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);

            // Cancelling the progress dialog cancels the running info task and forgets the item.
            // When no task is running, it does nothing.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    if (trackInfoTask != null) {

                        trackInfoTask.cancel(true);
                        trackInfoTask = null;

                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                }

            });

            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, copies the track info fields into its views and hides empty fields. For
     * the progress dialog, starts the info task for pendingItem, so
     * showDialog(DIALOG_GETTING_TRACK_INFO) is what begins a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

        case DIALOG_TRACK_INFO:

            // The views are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // its previous content.
            if (showingTrackInfo && trackInfoView != null) {

                String title = trackInfoTitle;
                String album = trackInfoAlbum;
                String artist = trackInfoArtist;
                String year = trackInfoYear;
                String shoutcast = trackInfoShoutcast;
                String description = trackInfoDescription;

                TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {

                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (title != null && title.length() > 0) {
                        titleTextView.setText(title);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view;
                TextView titleView;

                // Each optional field follows the same pattern: heading, divider line and text are
                // shown together with the value, or all three are hidden.
                view = trackInfoView.findViewById(R.id.artist_heading);
                titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (artist != null && artist.length() > 0) {

                    if (view != null) view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null) view.setVisibility(View.VISIBLE);

                    if (titleView != null) {
                        titleView.setText(artist);
                        titleView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null) view.setVisibility(View.GONE);

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                titleView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (album != null && album.length() > 0) {

                    if (view != null) view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null) view.setVisibility(View.VISIBLE);

                    if (titleView != null) {
                        titleView.setText(album);
                        titleView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null) view.setVisibility(View.GONE);

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                titleView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (year != null && year.length() > 0) {

                    if (view != null) view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null) view.setVisibility(View.VISIBLE);

                    if (titleView != null) {
                        titleView.setText(year);
                        titleView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null) view.setVisibility(View.GONE);

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (shoutcast != null && shoutcast.length() > 0) {

                    if (view != null) view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null) view.setVisibility(View.VISIBLE);

                    if (titleView != null) {
                        titleView.setText(shoutcast);
                        titleView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null) view.setVisibility(View.GONE);

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                titleView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (description != null && description.length() > 0) {

                    if (view != null) view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null) view.setVisibility(View.VISIBLE);

                    if (titleView != null) {
                        titleView.setText(description);
                        titleView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll restore is posted so it runs after layout, when the text
                            // has its full height; trackInfoScrollY comes from the saved state.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }

                } else {

                    if (view != null) view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null) view.setVisibility(View.GONE);

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

            }

            break;

        // Chooses a task by kind of item. Live streams fetch stream stats unless isNewTrackInfo
        // rejects the URI, in which case empty stats are shown directly. Assets are read from the
        // APK through a file descriptor, and anything else is fetched remotely. Each task reports
        // back through a callback object holding this activity and the item.
        case DIALOG_GETTING_TRACK_INFO: {

            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {

                    if (isNewTrackInfo(item.uri)) {

                        pendingItem = item;
                        Radio250266Closure15 callback = new Radio250266Closure15(this, item);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // Show the failure message
                        showTrackInfo(item, ListenerStats.empty());
                    }

                } else {

                    pendingItem = item;

                    Radio250266Closure16 callback = new Radio250266Closure16(this, item);
                    if (item.isAsset()) {

                        // Asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {

                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path is folder/uri when the playlist has a folder, else
                            // the bare uri; folder F and uri a.mp3 give F/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

                        } catch (IOException e) {

                            // If the asset cannot be opened, the request is dropped and a callback
                            // object holding the item is posted to the handler instead.
                            e.printStackTrace();

                            // Clean up
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio250266Closure17(this, item));
                            }
                        }

                    } else {

                        // Remote
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }

            } else {

                // Show an error message
                if (handler != null) {
                    // No item to look up: a callback object is posted to the handler and an
                    // analytics error event is logged.
                    handler.post(new Radio250266Closure18(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }


            break;
        }

        default:
            break;
        }
    }

    // Sync Task references
    private CacheSyncTask syncTask;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores: the pending info request, lastBadHtml, the dialog flag and
     * fields, the refresh flags, the expandable flag and the title. The dialog's scroll position
     * is read from the live view only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        AudioItem item = pendingItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }

        String badHtml = lastBadHtml;
        savedInstanceState.putString("LastBad7Html", badHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    int scrollY = view.getScrollY();
                    trackInfoScrollY = scrollY;
                    savedInstanceState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    // Context menu groups
    private static final int ITEM_GROUP_RINGTONE = 1;
    /**
     * Group ids for the context menu. The item id carries the track index, and
     * onContextItemSelected dispatches on the group.
     */
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_PLAYLIST_INFO = 6;
    private static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_DOWNLOAD = 12;
    private static final int ITEM_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int ITEM_GROUP_PLAY = 14;
    private static final int ITEM_GROUP_STREAM = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_STOP_AND_RESET = 18;
    private static final int ITEM_GROUP_DOWNLOAD_DELETE = 19;

    // Menu = options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Keeps the share action only when shareActionEnabled is set, and the refresh item only
        // for expandable playlists. A deferred refresh progress is applied now that the item
        // exists.
        MenuItem item;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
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

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }

        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False here, so onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionEnabled = false;

    /**
     * Items that are not handled here fall through to the base class. The shuffle items
     * deliberately report false, so the base class also sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

        // Share prefers what the service reports: the listening_to text with the now-playing
        // title, skipped when it is the no-track string, plus the current item's URI if shareable.
        // Next comes the local current item through buildListeningText, and last the default
        // station name.
        case R.id.share:

            String text = "";

            if (audioService != null && audioService.hasTrack()) {

                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item2.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                AudioItem item2 = playlist.getCurrentItem();
                text = buildListeningText(item2);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            handled = true;
            break;

        // Refresh saves the list state and re-expands the playlist from resources; the result
        // replaces the list through PLAYLIST_EXPANDED.
        case R.id.refresh:

            savePlaylistState();

            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio250266");
            Analytics.logEvent("Radio", "Refresh", null);

            handled = true;
            break;

        case R.id.stop:

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        // Shuffle items change the mode silently, because setPlaylistMode gets a null message.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);

                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);

                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);

                handled = true;
            }
            break;

        // This item always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 goes straight to the
     * base class. Ringtone and share groups act only when their flags are set; otherwise they fall
     * through and still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        Intent intent = null;
        AudioItem audioItem;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == ITEM_GROUP_PLAYLIST_INFO) {

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    audioItem.type.isLive();
                    pendingItem = audioItem;

                    // showDialog leads to onPrepareDialog, which starts the info task for
                    // pendingItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        boolean startedPlayback = false;

        switch (groupId) {

        case ITEM_GROUP_RINGTONE:

            if (ringtoneMenuEnabled) {

                // Setting a system sound needs the write-settings grant first; without it the
                // request waits for the settings screen's result.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }

                handleRingtoneRequest(1, trackIndex);
                return true;
            }
            break;

        case ITEM_GROUP_NOTIFICATION:

            if (notificationMenuEnabled) {

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }

                handleRingtoneRequest(2, trackIndex);
                return true;
            }
            break;

        case ITEM_GROUP_ALARM:

            if (alarmMenuEnabled) {

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }

                handleRingtoneRequest(3, trackIndex);
                return true;
            }
            break;

        case ITEM_GROUP_SHARE:

            if (shareMenuEnabled) {

                if (playlist != null) {

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        String text = buildListeningText(audioItem);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        // Builds a PLAY intent for the service with the track index, player type 3, the playlist
        // id, the manager prefix, the title and a PendingIntent that reloads PLAYLIST_FILE. It is
        // wrapped in a PendingIntent the cache fires when the download ends. Each PendingIntent
        // gets a fresh IdGenerator request code, so an existing one with the same target is not
        // reused with its old extras.
        case ITEM_GROUP_DOWNLOAD_AND_PLAY:

            // Download the track, then play the local copy
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                    int requestCode = IdGenerator.next();

                    Playlist localPlaylist = playlist;
                    String audioTitle = audioItem.title;

                    Intent playIntent = new Intent(
                        "com.syrania.operamusicradio.audio.action.PLAY",
                        null,
                        this, AudioService.class);

                    playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);

                    if (localPlaylist != null) {
                        playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", localPlaylist.id);
                    }

                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio250266_PlaylistManager.getActionPrefix());

                    if (audioTitle != null && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", audioTitle);
                    }

                    Intent loadCommand = Radio250266_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                            this, IdGenerator.next(),
                            loadCommand, 0));

                    PendingIntent callback = PendingIntent.getService(
                        this,
                        requestCode,
                        playIntent,
                        0);

                    if (callback != null) {

                        // With the cache service connected, the download starts directly.
                        // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY and the
                        // callback attached.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, callback);
                        } else {
                            // The Service will auto-play this item once it starts
                            intent = new Intent(
                                "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);

                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                            intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", callback);

                            startService(intent);
                        }

                        startedPlayback = true;
                        break;
                    }

                    // If no PendingIntent was returned, an error toast is shown and the action
                    // counts as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        // Downloads without playing, either directly or through the cache service's DOWNLOAD
        // action with AUTOPLAY false. Live and non-downloadable items fall through.
        case ITEM_GROUP_DOWNLOAD:

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                        return true;
                    }

                    intent = new Intent(
                        "com.syrania.operamusicradio.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);

                    startService(intent);
                    return true;
                }
            }
            break;

        case ITEM_GROUP_DOWNLOAD_CANCEL:

            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        // Play and stream both go through playTrack and are counted for analytics after the
        // switch.
        case ITEM_GROUP_PLAY:
        case ITEM_GROUP_STREAM:

            playTrack(trackIndex);
            startedPlayback = true;
            break;

        // Pause and stop act only when the selected row is the current track of the playlist the
        // service is playing.
        case ITEM_GROUP_PAUSE:

            // Pause the track if it is the one playing
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

        case ITEM_GROUP_STOP:

            // Stop the track if it is the one playing
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

        // Stop-and-reset resets playback when the row is the playing track, and in either case
        // zeroes the cached progress for its URI when the cache service is connected. The list is
        // then redrawn.
        case ITEM_GROUP_STOP_AND_RESET:

            if (audioService != null && playlist != null) {

                boolean invoked = false;

                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();

                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    }
                    invoked = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    invoked = true;
                }

                if (invoked) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Deletes the cached copy, directly or through the cache service's DELETE action when the
        // service is not connected.
        case ITEM_GROUP_DOWNLOAD_DELETE:

            // Remove the downloaded track
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(audioItem.uri);
                        return true;
                    }

                    intent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);

                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Only play, stream and a started download-and-play are counted as a Play event.
        if (startedPlayback) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio250266");
        }

        return true;
    }

    /**
     * Builds the long-press menu for a valid row. Track info appears whenever the item exists,
     * followed by ringtone (phones only), notification, alarm and share entries according to their
     * flags. Each item id carries the row position for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(ITEM_GROUP_PLAYLIST_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A row tap plays that track and logs a Play event; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio250266");
    }

    // Track Info support
    private static final String TRACK_INFO_PAGE_NUM = "7";

}
