/*
 * Runs the radio playlist screen: it lists the station's tracks in a RecyclerView, mirrors
 * playback state from a bound AudioService, and turns taps, context-menu picks and toolbar items
 * into intents for the audio, playlist-manager, cache and ringtone services. onStart binds the
 * audio service and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so those broadcasts reach the screen only while it is started. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Radio250267_PlaylistManager and handed back through PlaylistManagerReceiver, which then pushes
 * it to the service. Track info takes two steps: a progress dialog whose onPrepareDialog starts a
 * lookup task, then showTrackInfo posts the result into the info dialog.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callbacks, so PlaylistAdapter rows report taps and long-presses back here by list
 * index.
 */
public class Radio250267 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, which paints it onto
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the text last put in the track title view. It is saved in onSaveInstanceState, and it
     * is compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback actions
     * here check it for null and do nothing while it is unset.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection attaches and cleared when it drops.
     */
    private boolean cacheServiceBound;
    /**
     * Reached through the same ServiceBinder pattern as the audio service. Download, cancel and
     * delete actions call it directly when it is set, and otherwise most of them send startService
     * intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels any running sync and drops this reference, so a stopped screen never receives
     * the sync's onPostExecute refresh.
     */
    private CacheSyncTask cacheTask;
    /**
     * onCreateDialog inflates it each time it builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. onPrepareDialog posts it back once
     * layout is done, and it is saved and restored with the bundle.
     */
    int trackInfoScrollY;
    /**
     * Content of the info dialog. showTrackInfo sets these fields, the saved bundle carries them
     * across recreation, and onPrepareDialog hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Holds the item whose info is being fetched behind the progress dialog. If it is still set
     * when the bundle is restored, onCreate reloads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds the running info lookup so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI whose lookup counts as bad; isNewTrackInfo compares against it. Being
     * volatile, a write on one thread is seen by reads on any other.
     */
    volatile String lastBadTrackInfo;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It decides whether
     * onStop saves, whether onRestart reloads, and whether onCreate loads or builds the list.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. It is always reset
     * after one attempt, and autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes
     * the item and forgets refreshMenuItem.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be open. Either dialog button clears it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBindingTask cacheConnectionTask;
    private SeekBar seekBar;
    private TextView currentTimeView, titleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Stays -1 until onCreate picks StationNames' default, which the share text then names.
     */
    int stationId = -1;
    /**
     * The pending permission request type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index it applies to. Both are -1 when nothing is pending, and both are kept while the user
     * is off granting a permission.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * onStart refreshes it from PodcastPreferences each time the screen starts.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Created lazily and reused so that a new message replaces the text of the visible toast
     * rather than queueing another.
     */
    private Toast toast= null;
    private int themeColor= -536870913;
    private int themeTint= -536870913;
    /**
     * serviceBound says the connection is live; serviceBindPending says bindService was called but
     * the callback has not arrived. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound= false;
    private boolean serviceBindPending= false;
    /**
     * These flags gate the matching context-menu entries in onCreateItemContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Next visibility for the blinking time view: true shows it, false hides it, and it flips on
     * every tick.
     */
    private boolean titleBlinkOn= false;
    /**
     * Built with no Looper argument while the activity is being constructed, so it runs posted
     * work on the UI thread. Background task results go through it before they touch views.
     */
    private final Handler handler= new Handler();
    /**
     * Screen rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed once by
     * the service connection or by refreshPlaylistView, whichever first sees both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection that attaches the audio service, then syncs the playlist in both directions and
     * runs any autoplay that was requested.
     */
    private ServiceConnection playerConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance, so calls go straight to the
            // object rather than through IPC.
            audioService= (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound= true;

            // Redraws title, time and buttons first, so the screen reflects whatever the service
            // is already playing before any playlist is changed.
            Radio250267.this.updatePlaybackUi();

            // A service left paused on this playlist restarts the blinking time display, just as a
            // Paused broadcast would.
            if((Radio250267.this.audioService != null) && (Radio250267.this.isPlayingPlaylist())
                    && (Radio250267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (Radio250267.this.titleBlinker != null) {
                    Radio250267.this.titleBlinker.start();
                }
            }
            // Both must exist to sync. If the service has a non-empty playlist that does not match
            // ours, neither branch runs and the service keeps playing its own list.
            if((Radio250267.this.playlist != null) && (Radio250267.this.audioService != null)) {
                Playlist servicePlaylist = Radio250267.this.audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the lists match, the service's instance wins, so its current index and
                    // playback state carry over to the adapter.
                    if(Radio250267.this.playlist.matches(servicePlaylist)) {
                        // Adopt the playlist instance the service is already using
                        Radio250267.this.playlist = servicePlaylist;
                        // Tags the service with player type 3, the same value that onStart's bind
                        // intent and the play intents here carry.
                        Radio250267.this.audioService.playerType = 3;
                        // Clears the service's own autoplay; the autoplay decision is made just
                        // below, from this screen's fields.
                        Radio250267.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter= (PlaylistAdapter)Radio250267.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service to have the current playlist
                    Radio250267.this.audioService.setPlaylist(Radio250267.this.playlist);
                    Radio250267.this.audioService.playerType = 3;
                    Radio250267.this.audioService.setAutoPlay(false);
                }
                // An explicit track outranks autoPlayFirst. For example, a launch intent with
                // AutoPlayTrack=2 plays index 2, resets the field to -1, and returns before track
                // 0 can also start.
                if(Radio250267.this.autoPlayTrack >= 0) {
                    Radio250267.this.playTrack(Radio250267.this.autoPlayTrack);
                    Radio250267.this.autoPlayTrack = -1;
                    Radio250267.this.autoPlayFirst= false;
                    return;
                }
                if(Radio250267.this.autoPlayFirst) {
                    Radio250267.this.playTrack(0);
                    Radio250267.this.autoPlayFirst= false;
                }
            }
        }

        // Called only when the service goes away unexpectedly. Only the bound flag drops;
        // audioService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound= false;
        }
    };

    /**
     * Connection for the cache service. On connect it points the service at the shared cache file
     * and passes the per-screen cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService= (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound= true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio250267_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound= false;
            // Drops cacheConnectionTask along with the bound flag when the cache service goes
            // away.
            cacheConnectionTask= null;
        }
    };

    /**
     * The blinker toggles the current-time view, not the title view. Starting from
     * titleBlinkOn=false, the first tick hides the time and the next shows it.
     */
    private BlinkTimer titleBlinker= new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView view= Radio250267.this.currentTimeView;
            if(view != null) {
                // Does nothing while currentTimeView has not been looked up, so blinking begins
                // only after a time update has cached the view.
                view.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn= !titleBlinkOn;
            }
        }
    });

    /**
     * Self-rescheduling updater: each run shows the service position and reposts itself one second
     * later for as long as the service reports playing, then stops on its own.
     */
    private Runnable progressUpdater= new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                int progress;
                if(seekBar != null) {
                    progress= audioService.getPosition();
                    // A position of -1 means the service has none to report; the label falls back
                    // to "0:00" while the bar receives the -1 unchanged.
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop;
                    // updatePlaybackUi starts it again.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Radio250267.this.progressUpdater, 1000L);
                    }
                } else {
                    progress= audioService.getPosition();
                    if(progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio250267.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. A title with album "A", artist "B" and year "1900" gives
     * "Aria (A, B, 1900)"; a year alone gives "Aria (1900)"; a shareable item then gets " " and
     * its URI appended, and the whole line goes into the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if(audioItem != null) {
            String trackTitle = audioItem.title;
            if((trackTitle != null) && (trackTitle.length() > 0)) {
                StringBuilder sb;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; otherwise the bare title is used.
                if(hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(nowPlaying);
                            // The temporary reuse of nowPlaying for ", " only feeds the builder;
                            // the builder's result replaces it on the next line, giving for
                            // example "Aria (A, 1900".
                            nowPlaying = ", ";
                            sb.append(nowPlaying);
                            sb.append(year);
                            nowPlaying = sb.toString();
                        }
                    } else if(hasArtist) {
                        nowPlaying += artist;
                        if(hasYear) {
                            sb = new StringBuilder();
                            sb.append(nowPlaying);
                            nowPlaying = ", ";
                            sb.append(nowPlaying);
                            sb.append(year);
                            nowPlaying = sb.toString();
                        }
                    } else if(hasYear) {
                        sb = new StringBuilder();
                        sb.append(nowPlaying);
                        sb.append(year);
                        nowPlaying = sb.toString();
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                // Shareable items carry their URI. The space keeps it apart from the title text,
                // and it is skipped when nothing precedes it.
                if(audioItem.isShareable()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if((url != null) && (url.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the selected item as a ringtone, notification or alarm sound once external storage may
     * be written. The type and index are stored first, so a permission prompt can resume the same
     * action later.
     */
    private void setAudioAsSound(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = position;

        // Both prompt branches below return early; setRingtone runs in this call only when the
        // permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We need permission for "write to external storage" in order to set audio as system sound
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is used as the request code (1, 2 or 3), and
                                // onRequestPermissionsResult maps it back to the ringtone kind.
                                ActivityCompat.requestPermissions(Radio250267.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                String rationale = this.getString(R.string.file_save_permission_request);
                // showConfirmDialog wires this listener to both buttons, which is why the switch
                // tells them apart by the which argument.
                this.showConfirmDialog(rationale, okListener, cancelListener);
                return;
            } else {
                // Asks without an explanation. The type is again the request code, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        } else {
            // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
            // type does nothing, and the pending pair is cleared either way.
            switch (type) {
                case REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_RINGTONE:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_NOTIFICATION_SOUND:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_ALARM_SOUND:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is the age in
     * milliseconds passed along with the request, and the result comes back through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent= new Intent("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.LOAD", null, this, Radio250267_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250267_playlist.json");
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Final step of an info lookup. It clears the task and pending item at once, then does all
     * view work in a runnable on the UI-thread handler, since a lookup task may call this from
     * another thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        this.trackInfoTask= null;
        this.pendingTrackItem= null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a fresh dialog from onCreateDialog.
                    removeDialog(DIALOG_PROGRESS_ID);
                    String status, description;
                    // Compares against the ListenerStats.empty() instance by reference; only real
                    // stats add the online state, listener counts and bitrate.
                    if((stats != null) && (stats != ListenerStats.empty())) {
                        String eoln= System.getProperty("line.separator");
                        // A song title is added after a blank line. For example, title "Live" and
                        // song "Song" give "Live", the line separator twice, then "Song".
                        description= (stats.getSongTitle().length() > 0) ? (audioItem.title + eoln + eoln + stats.getSongTitle())
                                : audioItem.title;
                        status= getString((stats.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eoln +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eoln +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + eoln +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + eoln +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        // Without stats the dialog shows only the item title and hides the status
                        // section.
                        description= audioItem.title;
                        status= "";
                    }
                    trackInfoTitle = description;
                    trackInfoShoutcast= status;
                    trackInfoArtist= "";
                    trackInfoAlbum= "";
                    trackInfoYear= "";
                    trackInfoDescription= audioItem.description;
                    trackInfoScrollY= 0;
                    // Fields are filled before showDialog, because onPrepareDialog reads them and
                    // does nothing unless showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    String trackId = audioItem.uri;
                    // The analytics label depends on whether the URI differs from
                    // lastBadTrackInfo.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfo(trackId) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static wrapper that reaches the private showTrackInfo through an explicit activity
     * reference.
     */
    static void showTrackInfo(Radio250267 radio, AudioItem audioItem, ListenerStats stats) {
        radio.showTrackInfo(audioItem, stats);
    }

    /**
     * Zeroes the dialog scroll offset on the given activity and always returns 0.
     */
    static int resetTrackInfoScroll(Radio250267 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending info item on the given activity and always returns null.
     */
    static AudioItem clearPendingItem(Radio250267 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    /**
     * Drops the info task reference on the given activity without cancelling it, and always
     * returns null.
     */
    static TrackInfoTask clearPendingTask(Radio250267 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same instance, then saves it as PLAYLIST_MODE in the player preferences. A toast shows
     * only for a non-empty message, so menu callers that pass null change it silently.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffle, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
        }
        Playlist currentPlaylist = null;
        if(this.audioService != null) {
            currentPlaylist= this.audioService.getPlaylist();
        }
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs= this.getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor= prefs.edit();
            if(editor != null) {
                // commit writes the preference synchronously on the calling thread.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * Same pattern as setPlayOrder for repeat mode, except that the service is told through
     * setRepeatMode and the value is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        SharedPreferences prefs= this.getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor= prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * A null URI always counts as not new. For example, with lastBadTrackInfo "u1", "u2" is new
     * and "u1" is not.
     */
    private boolean isNewTrackInfo(String infoUrl) {
        return ((infoUrl != null) && (!infoUrl.equals(this.lastBadTrackInfo)));
    }

    /**
     * The same click listener serves OK and Cancel, so callers must branch on the button id; a
     * back-press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create();
        dialog.show();
    }

    /**
     * showPause takes effect only while the service is playing this playlist; otherwise play is
     * shown and pause hidden. Buttons are looked up lazily in case onCreate ran before they were
     * inflated.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean v = (showPause && this.isPlayingPlaylist());
        if(this.playButton == null) {
            this.playButton= (ImageButton)findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(v) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(v) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needed for the ringtone types when Settings.System.canWrite is false (API 23 and up). The
     * pending pair is kept while the user is in system settings, so onActivityResult can resume.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = position;

        // API 23 required to ask for the permission.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.syrania.operamusicradio"));
                        // Request code 50 (REQUEST_PERMISSION_FROM_SETTINGS) lets onActivityResult
                        // recognise the return from that page.
                        startActivityForResult(intent, REQUEST_PERMISSION_FROM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        String rationale= this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(rationale, okListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, staying on the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers pass this.playlist, already replaced by the new list. Without a service, or
        // with a null list, nothing happens.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to ours it is simply replaced below.
                // Otherwise the new list is only handed over if it matches what the service plays,
                // so a service busy with another playlist is left alone.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service on its current track. The service's own index is trusted
                    // only if its item is the one actually playing; otherwise the playing item is
                    // looked up in the new list, first as an item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingTrack = this.audioService.getCurrentItem();
                        if (playingTrack != null) {
                            trackIndex = newPlaylist.indexOf(playingTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Sets the index only when the search found a valid position; otherwise the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the new list, so isPlaying and the row
                // highlights stay right after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or after the checks above passed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null and empty messages are ignored, so callers may pass null to stay silent.
     */
    private void showToast(String msg) {
        if((msg != null) && (msg.length() > 0)) {
            if(this.toast == null) {
                this.toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Paints the transport icons, track title and time label with one text color. An argument of
     * -1 means the color is taken from the toolbar theme attribute, and if that attribute is
     * missing the previous themeColor is kept.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int themeResId= ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color= ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
                this.themeColor= color;
            }
        } else {
            this.themeColor= color;
        }
        // themeTint starts as themeColor and is replaced by the toolbar theme's accent color when
        // that theme resolves.
        this.themeTint= this.themeColor;
        int toolbarThemeResId= ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.themeTint= ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarThemeResId), this.themeColor);
        }
        ImageView playView= (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the theme color.
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView= (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView= (TextView)this.findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }
        TextView timeView= (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView stopView= (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order and each failure shows a long toast and stops: external storage mounted,
     * playlist present, valid index, not a live stream, and for the ringtone type a phone radio.
     * Only then does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem audioItem;
                if(this.playlist.isValidIndex(position)) {
                    audioItem= this.playlist.getItem(position);
                } else {
                    audioItem= null;
                }
                if(audioItem != null) {
                    // Live streams have no file to copy, so they are refused with the kind of
                    // sound named in the message.
                    if(audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if(!this.hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent= new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it reads
     * the action and updates nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String action = incomingIntent.getAction();
            if(!"com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syrania.operamusicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist and push it to the service, NOT_LOADED starts a fresh expansion, and ERROR hides
     * the refresh spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. It records whether the service was
                // idle or was playing the old version of this playlist, and only then is the new
                // list forced onto it below.
                boolean updateService = ((Radio250267.this.audioService != null) && ((Radio250267.this.audioService.getPlaylist() == null) || Radio250267.this.audioService.getPlaylist().matches(Radio250267.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Loaded lists always restart with repeat OFF and the shuffle mode from
                // getPlayOrder.
                Playlist.ShuffleMode shuffleMode = Radio250267.this.getPlayOrder();
                Playlist updatedPlaylist = Radio250267_PlaylistManager.getCurrentPlaylist();
                if(updatedPlaylist != null) {
                    Radio250267.this.playlist = updatedPlaylist;
                    Radio250267.this.playlist.repeatMode = repeatMode;
                    Radio250267.this.playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before the adapter refresh, so the rows already
                    // see the current index and playback state carried over from the service.
                    Radio250267.this.updateServicePlaylist(Radio250267.this.playlist);
                    Radio250267.this.refreshPlaylistView();
                    // A loaded list is saved back through the manager; the EXPANDED branch skips
                    // this because the expand request already asked for a save.
                    Radio250267.this.savePlaylist();
                    // This second hand-over also covers the case where updateServicePlaylist
                    // returned early because the service's list did not match the new one.
                    if (updateService) {
                        Radio250267.this.audioService.setPlaylist(Radio250267.this.playlist);
                        Radio250267.this.audioService.playerType = 3;
                    }
                    Radio250267.this.updatePlaybackUi();
                    if ((Radio250267.this.audioService != null) && (Radio250267.this.isPlayingPlaylist())
                            && (Radio250267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Radio250267.this.titleBlinker != null) {
                            Radio250267.this.titleBlinker.start();
                        }
                    }
                }
            } else if("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or failed load falls back to expanding the playlist from resources
                // again.
                Radio250267.this.refreshPlaylist();
            } else if("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = ((Radio250267.this.audioService != null) && ((Radio250267.this.audioService.getPlaylist() == null) || Radio250267.this.audioService.getPlaylist().matches(Radio250267.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio250267.this.getPlayOrder();
                Playlist updatedPlaylist = Radio250267_PlaylistManager.getCurrentPlaylist();
                if(updatedPlaylist != null) {
                    Radio250267.this.playlist = updatedPlaylist;
                    Radio250267.this.playlist.repeatMode = repeatMode;
                    Radio250267.this.playlist.shuffleMode = shuffleMode;
                    Radio250267.this.updateServicePlaylist(Radio250267.this.playlist);
                    Radio250267.this.refreshPlaylistView();
                    if (updateService) {
                        Radio250267.this.audioService.setPlaylist(Radio250267.this.playlist);
                        Radio250267.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Radio250267.this.hideRefreshAction();
            } else if("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.ERROR".equals(action)) {
                status= intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant; a missing extra skips the switch.
                    PlaylistStatus e= PlaylistStatus.valueOf(status);
                    switch(e) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion ends the refresh spinner; save and load errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            Radio250267.this.hideRefreshAction();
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
     * Receives the audio service's broadcasts and reflects them in the controls and title. All of
     * them are ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            if(!Radio250267.this.isPlayingPlaylist()) {
                return;
            }

            if("com.syrania.operamusicradio.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws NullPointerException for a null state and
                // IllegalArgumentException for an unknown name, so the service must always send
                // this extra.
                String state= intent.getStringExtra("com.syrania.operamusicradio.extra.STATE");
                intent.getIntExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Playing shows pause, stops any blinking and leaves the time visible;
                    // updatePlaybackUi also restarts the progress loop.
                    case Playing:
                        Radio250267.this.updatePlaybackUi();
                        Radio250267.this.updatePlayPauseButtons(true);
                        if((Radio250267.this.titleBlinker != null) && (Radio250267.this.currentTimeView != null)) {
                            Radio250267.this.titleBlinker.stop();
                            Radio250267.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing resets the bar and time to zero and shows the service's
                    // now-playing text while buffering.
                    case Preparing:
                        if(Radio250267.this.audioService != null) {
                            Radio250267.this.setTrackTitle(Radio250267.this.audioService.getNowPlayingText());
                        }
                        Radio250267.this.updatePlayPauseButtons(true);
                        if((Radio250267.this.titleBlinker != null) && (Radio250267.this.currentTimeView != null)) {
                            Radio250267.this.titleBlinker.stop();
                            Radio250267.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Radio250267.this.seekBar != null) {
                            Radio250267.this.seekBar.setProgress(0);
                        }
                        Radio250267.this.setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts the time label blinking until the next state
                    // change.
                    case Paused:
                        Radio250267.this.updatePlayPauseButtons(false);
                        if(Radio250267.this.titleBlinker != null) {
                            Radio250267.this.titleBlinker.start();
                        }
                        break;
                    // Stopped zeroes the bar and time and blanks the title, unless the title
                    // already shows no_track.
                    case Stopped:
                        if(Radio250267.this.seekBar == null) {
                            Radio250267.this.seekBar= (SeekBar)Radio250267.this.findViewById(R.id.seekbar);
                        }
                        if(Radio250267.this.seekBar != null) {
                            Radio250267.this.seekBar.setProgress(0);
                        }
                        Radio250267.this.setCurrentTimeText("0:00");
                        Radio250267.this.updatePlayPauseButtons(false);
                        if((Radio250267.this.titleBlinker != null) && (Radio250267.this.currentTimeView != null)) {
                            Radio250267.this.titleBlinker.stop();
                            Radio250267.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if((Radio250267.this.statusText != null) && (!Radio250267.this.statusText.equals(Radio250267.this.getString(R.string.no_track)))) {
                            Radio250267.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so playing and paused markers follow the
                // service.
                RecyclerView.Adapter ad= Radio250267.this.recyclerView.getAdapter();
                if(ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if("com.syrania.operamusicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio250267.this.seekBar != null) {
                    int position= intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    Radio250267.this.seekBar.setProgress(position);
                    Radio250267.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position= intent.getIntExtra("com.syrania.operamusicradio.extra.SEEK_POSITION", 0);
                    Radio250267.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text= intent.getStringExtra("com.syrania.operamusicradio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is replaced by "" while the
                // service is stopped, unless the title already reads no_track.
                if((text == null) || (text.length() == 0)) {
                    text= Radio250267.this.getString(R.string.no_track);
                } else if((Radio250267.this.audioService != null)
                        && (Radio250267.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if((Radio250267.this.statusText != null) && (!Radio250267.this.statusText.equals(Radio250267.this.getString(R.string.no_track)))) {
                        text= "";
                    }
                }
                Radio250267.this.setTrackTitle(text);
            } else if("com.syrania.operamusicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.syrania.operamusicradio.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the track title; a null message leaves the title
                // unchanged.
                String message= intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                if(message != null) {
                    Radio250267.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks up the time label lazily, so it works both before and after onStop clears the other
     * cached views.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView= (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to trackIndex, then asks the service to play it. The item comes from the
     * adapter, so nothing plays when the adapter is missing or has no item at that index.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate; this would throw if called before then.
        PlaylistAdapter ad= (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem= (ad != null) ? ad.getItem(trackIndex) : null;
        if((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action and service class come from the bound service itself, and
            // TRACK_INDEX tells it which row to start.
            Intent intent= new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing titleView makes the next updatePlaybackUi rewrite the title, since that
            // method sets the title only when the view is not cached.
            this.titleView= null;
            // A play before the connection exists also binds, so the callback can update the
            // screen; otherwise the screen is refreshed at once.
            if(!this.serviceBound) {
                this.serviceBindPending= true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved with
     * the state.
     */
    private void setTrackTitle(String text) {
        this.statusText= text;
        if(this.titleView == null) {
            this.titleView= (TextView)this.findViewById(R.id.track_title);
        }
        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to the label used in error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id= 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id= R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id= R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id= R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(id);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int listIndex) {
        // Negative indexes, such as a row the adapter could not place, are ignored.
        if(listIndex < 0) return;
        this.playTrack(listIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio250267");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if(this.playlist != null) {
            if(this.playlist.isValidIndex(listIndex)) {
                AudioItem audioItem= this.playlist.getItem(listIndex);
                if(audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; a null item still gets
                    // the other entries under a generic header.
                    menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check in setRingtone.
                if(this.ringtoneMenuEnabled && hasPhone()) {
                    menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if(this.notificationMenuEnabled) {
                    menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if(this.alarmMenuEnabled) {
                    menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(this.shareMenuEnabled) {
                    menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio250267_activity_title);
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
     * Reads the class names this screen treats as parents from the activity_000_classes resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the system write-settings page. With the permission granted, the stored
        // type and index are replayed through setAudioAsSound, which may still ask for storage
        // access. A denial clears them.
        if (requestCode == REQUEST_PERMISSION_FROM_SETTINGS) {
            // Returned from the WRITE_SETTINGS permission system settings
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionRequest != -1) && (this.pendingItemIndex != -1)) {
                    this.setAudioAsSound(this.pendingPermissionRequest, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Defer to super
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * do nothing without a bound service, while prev and next fall back to moving the local
     * playlist cursor.
     */
    @Override
    public void onClick(View view) {
        Intent intent= null;
        if(view != null) {
            int id= view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent= new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                    Radio250267.this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio250267");
                    return;
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent= new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    Radio250267.this.startService(intent);
                    return;
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent= new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    Radio250267.this.startService(intent);
                    return;
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    intent= new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    Radio250267.this.startService(intent);
                    return;
                }
                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter ad= this.recyclerView.getAdapter();
                    if(ad != null) {
                        ad.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    intent= new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    Radio250267.this.startService(intent);
                    return;
                }
                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ad= this.recyclerView.getAdapter();
                    if(ad != null){
                        ad.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
                // playlist or, without one, from getPlayOrder, and shows a toast naming the new
                // mode.
                if((playlist != null ? playlist.shuffleMode : this.getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap sets ONE_TRACK.
                switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press menu picks: the group id selects the action and the item id is the
     * playlist index. Groups that match but do nothing still return true, and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id= item.getItemId();
        if(id != -1) {
            int group= item.getGroupId();
            switch(group) {
                // Groups 1 to 3 share one path. For example, group 1 with write-settings allowed
                // calls setAudioAsSound(1, index), which checks storage permission and then calls
                // setRingtone(index, TYPE_RINGTONE).
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAsSound(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAsSound(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioAsSound(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }
                    break;
                // Share sends the same text that getNowPlayingText builds, or the station name
                // when that text is empty.
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent= null;
                        if(this.playlist != null) {
                            AudioItem audioItem= this.playlist.getItem(id);
                            if(audioItem != null) {
                                String nowPlayingText= this.getNowPlayingText(audioItem);
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText= this.getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent= new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Info only queues the item and shows the progress dialog; onPrepareDialog starts
                // the lookup that fills it.
                case 6:
                    if((this.playlist != null)) {
                        AudioItem info= this.playlist.getItem(id);
                        if(info != null) {
                            info.type.isLive();
                            this.pendingTrackItem= info;
                            this.showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                // Downloads a non-live, downloadable item and plays it when the download
                // completes. The play request travels inside a PendingIntent so the cache side can
                // start playback later.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem= this.playlist.getItem(id);
                        if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0 an equal intent under the same code would reuse an existing
                            // PendingIntent, and extras are not part of that match.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.syrania.operamusicradio.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.syrania.operamusicradio.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio250267_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.syrania.operamusicradio.extra.TITLE", trackTitle);
                            }
                            // The nested PendingIntent lets the play request reload this screen's
                            // saved playlist file if needed.
                            Intent loadIntent = Radio250267_PlaylistManager.createLoadIntent(this, "Radio250267_playlist.json");
                            playIntent.putExtra("com.syrania.operamusicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent= PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent carries the URI and the autoplay
                                // PendingIntent.
                                if(audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio250267");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Download only: the same eligibility checks as group 11, but AUTOPLAY is false.
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem= this.playlist.getItem(id);
                        if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; there is no intent fallback
                // here.
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem= this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups simply play the row, like a tap.
                case 14:
                case 15:
                    this.playTrack(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio250267");
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    if((this.audioService != null) && (this.playlist != null) && ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id)))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent= new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        Radio250267.this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if((this.audioService != null) && (this.playlist != null) && ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id)))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent= new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        Radio250267.this.startService(intent);
                        return true;
                    }
                    break;
                // Resets the row's playback. If it is the service's current track the service
                // restarts too; in every case the cached progress for its URI becomes 0 when the
                // cache service is bound.
                case 18:
                    if((this.audioService != null) && (this.playlist != null)) {
                        boolean skipped= false;
                        if((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id))) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getItem(id).uri, 0);
                            }
                            skipped= true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItem(id).uri, 0);
                            skipped= true;
                        }
                        // Rows are redrawn only when something was reset; without an adapter
                        // nothing is redrawn.
                        if(skipped) {
                            RecyclerView.Adapter ad= this.recyclerView.getAdapter();
                            if(ad != null) {
                                ad.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem= this.playlist.getItem(id);
                        if(audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.syrania.operamusicradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                // Groups not listed, including 0 for menu items without a group, go to the
                // superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then loads, expands or
     * builds the playlist depending on the manager's state and the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio250267_activity_title);

        // The music_controls stub is swapped for the radio controls layout. NO_ID leaves the
        // inflated root with the id its own layout gives it.
        ViewStub ts= (ViewStub)this.findViewById(R.id.music_controls);
        if(ts != null) {
            ts.setLayoutResource(R.layout.radio_controls);
            ts.setInflatedId(View.NO_ID);
            if(ts.inflate() == null) {
                ts.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton= (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton= (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if(this.stopButton == null) {
            this.stopButton= (ImageButton)this.findViewById(R.id.stop);
        }
        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is required; later methods call recyclerView without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager= new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // stationId keeps any value already set and otherwise takes the default station for the
        // share text.
        if(stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean refresh= false;
        // Restores what onSaveInstanceState wrote. A restored pendingTrackItem sets refresh,
        // meaning an info lookup was cut off by recreation.
        if(savedInstanceState != null) {
            this.showingTrackInfo= savedInstanceState.getBoolean(DIALOG_STATE_SHOWING_TRACK_INFO);
            this.lastBadTrackInfo= savedInstanceState.getString(DIALOG_STATE_BAD_TRACK_INFO);

            this.pendingTrackItem= savedInstanceState.getParcelable(DIALOG_STATE_PENDING_TRACK_INFO);
            refresh= this.pendingTrackItem != null;

            this.trackInfoTitle= savedInstanceState.getString(DIALOG_STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum= savedInstanceState.getString(DIALOG_STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist= savedInstanceState.getString(DIALOG_STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear= savedInstanceState.getString(DIALOG_STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast= savedInstanceState.getString(DIALOG_STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription= savedInstanceState.getString(DIALOG_STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY= savedInstanceState.getInt(DIALOG_STATE_TRACK_INFO_SCROLL_Y, 0);

            this.statusText= savedInstanceState.getString(OUT_STATE_STATUS_TEXT);
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three flags rebuild the refresh item's state before the options menu is
            // created again.
            this.progressPending= savedInstanceState.getBoolean(OUT_STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded= savedInstanceState.getBoolean(OUT_STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable= savedInstanceState.getBoolean(OUT_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // AutoPlayTrack comes from the launch intent; -1 when absent.
        Intent startIntent= this.getIntent();
        if(startIntent != null) {
            this.autoPlayTrack= startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Forced off on every create, so only an explicit AutoPlayTrack triggers playback.
        this.autoPlayFirst= false;

        // If the manager is not busy, this screen starts the work; otherwise it waits for the
        // manager's broadcast.
        if(!Radio250267_PlaylistManager.isLoading(this)) {
            this.playlistExpandable= Playlist.isExpandable(this, R.array.Radio250267_track_types, R.array.Radio250267_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded= true;
                // Max age is 0 when a track-info dialog was showing or pending, and otherwise
                // 86400000 ms, which is 24 hours.
                this.loadPlaylist((this.showingTrackInfo || refresh) ? 0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built directly from the files, titles,
                // descriptions and types arrays under this screen's asset folder.
                Playlist.PlaylistExpander playlistExpander= new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio250267/radio_playlist_889780_740234_250267";
                Playlist.PlaylistExpander loadedExpander= playlistExpander.withResources(this, R.array.Radio250267_track_files, R.array.Radio250267_track_titles, R.array.Radio250267_track_descriptions, R.array.Radio250267_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlayOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.playlistId = this.getClass().getName();

                // Built on the UI thread and shown at once; no playlist-manager broadcast is
                // involved.
                this.playlist= loadedExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed so the
            // refresh item is offered. After recreation the restored flags are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable= Playlist.isExpandable(this, R.array.Radio250267_track_types, R.array.Radio250267_track_files);
                this.refreshNeeded= this.playlistExpandable;
            }
            // An expansion already in progress shows the spinner, or marks it pending until the
            // menu exists.
            if(Radio250267_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display= ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs. Their content is filled later, in onPrepareDialog, on each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater= LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies its own frame.
                this.trackInfoView= inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog= new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // rebuilt or saved as open.
                                Radio250267.this.showingTrackInfo= false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio250267.this.showingTrackInfo= false;
                            }
                        })
                        .create();

                return dialog;
            case DIALOG_PROGRESS_ID:
                // Indeterminate, since the lookup tasks report no progress.
                ProgressDialog progress= new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running lookup and forgets its item. With no task running,
                // the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask= null;
                            pendingTrackItem= null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show. The info dialog renders its fields; the progress dialog starts the
     * lookup that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                // Nothing is filled unless showTrackInfo or restored state marked the dialog as
                // wanted.
                if(!this.showingTrackInfo || (this.trackInfoView == null)) {
                    return;
                }
                TextView textView= (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String title= ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View header= this.trackInfoView.findViewById(R.id.artist_heading);
                View line= this.trackInfoView.findViewById(R.id.artist_line);
                textView= (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, status and description sections follow one pattern:
                // heading, divider and text are shown for a non-empty value and all three are
                // hidden otherwise.
                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if(header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header= this.trackInfoView.findViewById(R.id.album_heading);
                line= this.trackInfoView.findViewById(R.id.album_line);
                textView= (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if(header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header= this.trackInfoView.findViewById(R.id.year_heading);
                line= this.trackInfoView.findViewById(R.id.year_line);
                textView= (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if(header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header= this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line= this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView= (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if(header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header= this.trackInfoView.findViewById(R.id.description_heading);
                line= this.trackInfoView.findViewById(R.id.description_line);
                textView= (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if(header != null){
                        header.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView= (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting waits until the text is laid out, so scrolling to
                            // trackInfoScrollY can reach positions beyond the first screen.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_PROGRESS_ID:
                // This local shadows the field, so the IOException path can still pass the item on
                // after clearing the field.
                AudioItem pendingTrackItem= this.pendingTrackItem;
                if(pendingTrackItem != null) {
                    // Live streams go to StreamInfoTask for listener stats. A URI that equals
                    // lastBadTrackInfo skips the network and shows the title with empty stats.
                    if(pendingTrackItem.type.isLive()) {
                        boolean validUri= this.isNewTrackInfo(pendingTrackItem.uri);
                        if(validUri) {
                            this.pendingTrackItem= pendingTrackItem;
                            Radio250267Closure15 callback= new Radio250267Closure15(this, pendingTrackItem);
                            StreamInfoTask task= new StreamInfoTask(callback);
                            this.trackInfoTask= task;
                            task.execute(new String[] {pendingTrackItem.uri});
                        } else {
                            this.showTrackInfo(pendingTrackItem, ListenerStats.empty());
                        }
                    } else {
                        this.pendingTrackItem= pendingTrackItem;
                        Radio250267Closure16 callback= new Radio250267Closure16(this, pendingTrackItem);
                        // Assets are read through a file descriptor under the playlist folder. For
                        // example, folder "f" and URI "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens the URI alone.
                        if(pendingTrackItem.isAsset()) {
                            AssetInfoTask task= new AssetInfoTask(callback);
                            this.trackInfoTask= task;
                            try {
                                String filename= pendingTrackItem.uri;
                                String path= this.playlist.folder;
                                if((path != null) && (!"".equals(path))) {
                                    filename= path + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(filename)});
                            } catch(IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask= null;
                                this.pendingTrackItem= null;
                                if(this.handler != null) {
                                    this.handler.post(new Radio250267Closure17(this, pendingTrackItem));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are looked up remotely by
                            // URI.
                            RemoteInfoTask task= new RemoteInfoTask(callback);
                            this.trackInfoTask= task;
                            task.execute(new String[] {pendingTrackItem.uri});
                        }
                    }
                } else {
                    if(this.handler != null) {
                        this.handler.post(new Radio250267Closure18(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the list menu, keeps share and refresh only when enabled, and catches up on a
     * spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater= this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem item= menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only here, so showRefreshAction can attach the spinner once
        // the menu exists.
        if(this.refreshNeeded) {
            this.refreshMenuItem= menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem= null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its result cannot post into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask= null;
        }
        this.pendingTrackItem = null;
        this.audioService= null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. skipDefault true means the item was consumed; false passes it to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String track;
        Playlist.ShuffleMode shuffle = null;
        Playlist.RepeatMode repeatMode = null;
        boolean skipDefault;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                skipDefault= true;
                break;
            // Saves the list position first, then starts a fresh expansion with the spinner.
            case R.id.refresh:
                this.savePlayerState();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio250267");
                Analytics.logEvent("Radio", "Refresh", null);
                skipDefault= true;
                break;
            // Without a playlist the repeat items are passed to the superclass instead.
            case R.id.repeat_mode_all:
                if(this.playlist == null) {
                    skipDefault= false;
                    break;
                }
                repeatMode= Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                skipDefault= true;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist == null) {
                    skipDefault= false;
                    break;
                }
                repeatMode= Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                skipDefault= true;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist == null) {
                    skipDefault= false;
                    break;
                }
                repeatMode= Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                skipDefault= true;
                break;
            // Share text prefers the service: its now-playing text (unless it reads no_track) plus
            // the URI of a shareable item. Otherwise it uses the playlist's current item, and last
            // of all the station name.
            case R.id.share:
                track= "";
                if((this.audioService != null) && (this.audioService.hasTrack())) {
                    String nowPlaying= this.audioService.getNowPlayingText();
                    if((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(this.getString(R.string.no_track)))) {
                        track= this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem= this.audioService.getCurrentItem();
                    if((audioItem != null) && (audioItem.isShareable())) {
                        if(track.length() > 0) {
                            track+= " ";
                        }
                        track+= audioItem.uri;
                    }
                } else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    track= this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if(track.length() == 0) {
                    track= this.getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                intent= new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                this.startActivity(intent);
                skipDefault= true;
                break;
            // The shuffle items are applied but still passed to the superclass, unlike the repeat
            // items.
            case R.id.shuffle_mode_off:
                shuffle= Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlayOrder(shuffle, null);
                skipDefault= false;
                break;
            case R.id.shuffle_mode_on:
                shuffle= Playlist.ShuffleMode.SHUFFLE;
                this.setPlayOrder(shuffle, null);
                skipDefault= false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    intent= new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    Radio250267.this.startService(intent);
                }
                skipDefault= true;
                break;
            default:
                skipDefault= false;
                break;
        }
        if(!skipDefault) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state every time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlayerState();
        this.retainingInstance= false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage answers requested in setAudioAsSound. The request code names the
     * ringtone kind, pendingItemIndex names the row, and nothing happens when the answer is a
     * denial or empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // We should still handle other request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every answer, granted or not, so a later result cannot replay an old
        // request.
        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return to an expandable screen, a playlist the manager has expanded triggers another
     * expansion, and a saved one is loaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status= Radio250267_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance= true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and title state that onCreate reads back. The scroll offset is
     * read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable(DIALOG_STATE_PENDING_TRACK_INFO, this.pendingTrackItem);
        }
        outState.putString(DIALOG_STATE_BAD_TRACK_INFO, this.lastBadTrackInfo);
        outState.putBoolean(DIALOG_STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if(this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView= this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY= scrollView.getScrollY();
                outState.putInt(DIALOG_STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(DIALOG_STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(DIALOG_STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(DIALOG_STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(DIALOG_STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(DIALOG_STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(DIALOG_STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(OUT_STATE_START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        outState.putBoolean(OUT_STATE_NEED_REFRESH_ACTION, this.refreshNeeded);
        outState.putBoolean(OUT_STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(OUT_STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers, each only once. The same
     * IntentFilter actions must match what the services broadcast.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceBindPending keeps a second onStart, or playTrack, from binding again while a bind
        // is in flight.
        if((!this.serviceBound) && (!this.serviceBindPending)) {
            this.serviceBindPending= true;
            Intent service= new Intent("com.syrania.operamusicradio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.syrania.operamusicradio.extra.PLAYER_TYPE", 3);
            this.bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(this.audioServiceReceiver == null) {
            IntentFilter filter;
            filter= new IntentFilter("com.syrania.operamusicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrania.operamusicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver= new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            final IntentFilter filter;
            filter= new IntentFilter("com.syrania.operamusicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrania.operamusicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver= new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            final IntentFilter filter;
            filter= new IntentFilter("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrania.operamusicradio.Radio250267.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver= new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Redraws the controls from any state the bound service already reports.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds, unregisters, and forgets cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if((this.playlistExpandable) && (!Radio250267_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask= null;
        }
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound= false;
            this.serviceBindPending= false;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver= null;
        }
        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver= null;
        }
        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver= null;
        }
        // titleView is cleared so the next updatePlaybackUi rewrites the title.
        this.titleView= null;
        this.seekBar= null;
        this.hideRefreshAction();
    }

    /**
     * The swatch color paints the controls bar unless it is -1. The text color is passed on to
     * applyThemeColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, final int textColor) {
        int color;
        if(themeColor != -1) {
            color= themeColor;
            this.toolbarColor= color;
            LinearLayout ll= (LinearLayout)this.findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 system settings may be written without asking, so the answer is always true.
     */
    private boolean canWriteSettings() {
        // 23 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhone() {
        TelephonyManager tm= (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Attaches the spinner to the refresh item when the menu exists; otherwise progressPending
     * makes onCreateOptionsMenu attach it later.
     */
    private void showRefreshAction() {
        boolean pending;

        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu is not ready yet; show the progress once it is
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Clears both the spinner and any pending request for one.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressPending = false;
    }

    /**
     * Binds the playlist to the list, restores the scroll position saved by savePlayerState, then
     * runs any requested autoplay once the service is available.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) return;
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio250267));
        } else {
            PlaylistAdapter ad= (PlaylistAdapter)this.recyclerView.getAdapter();
            if(ad != null) {
                ad.setPlaylist(this.playlist);
            }
        }
        // getPreferences uses the activity's own preference file, the same one savePlayerState
        // writes listIndex to.
        SharedPreferences prefs= this.getPreferences(android.content.Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex= prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if((this.playlist != null) && (this.audioService != null)) {
            // Plays the requested track only if the service is stopped, or paused on a different
            // playlist, so a paused track of this list is not restarted.
            if(this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist= this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The request is used up even when nothing was played.
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay requested it returns early, and autoPlayFirst stays false.
                if(!this.autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist= this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst= false;
        }
    }

    /**
     * Shared preference file for player settings, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.syrania.operamusicradio.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode given to each freshly built, loaded or expanded playlist; the
     * value returned here is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder= Playlist.ShuffleMode.SEQUENTIAL;
        if(playOrder == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playOrder= Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state name and current index.
     * The playback fields are written only when a playlist exists.
     */
    private void savePlayerState() {
        if(this.layoutManager != null) {
            // The layout manager reports -1 when no row is fully visible, for example when the
            // list is empty, and that is stored as 0.
            int listIndex= this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex= 0;
            }
            SharedPreferences prefs= this.getPreferences(android.content.Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor= prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this screen's; most broadcast
     * handling depends on it.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Syncs title, time and buttons with the service, but only while the service plays this
     * playlist.
     */
    private void updatePlaybackUi() {
        if((this.audioService != null) && (this.isPlayingPlaylist())) {
            if(this.audioService.hasTrack()) {
                // The title is written only when titleView is uncached, which happens after onStop
                // or playTrack, so broadcast-set titles are not overwritten.
                if(this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress= this.audioService.getPosition();
                this.setCurrentTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");
                // Starts the one-second progress loop while playing.
                if(this.audioService.isPlaying() && (this.currentTimeView != null)) {
                    this.currentTimeView.postDelayed(Radio250267.this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist through the manager. The static current playlist is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent= new Intent("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.SAVE", null, Radio250267.this, Radio250267_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250267_playlist.json");
        // The manager reads the playlist to save from this static slot, not from the intent.
        Radio250267_PlaylistManager.setCurrentPlaylist(Radio250267.this.playlist);
        Radio250267.this.startService(intent);
    }

    /**
     * Starts a fresh expansion: an empty playlist with this screen's folder, modes and id is
     * published as the manager's current playlist, and the resource array ids tell the manager
     * what to expand.
     */
    private void refreshPlaylist() {
        Intent intent= new Intent("com.syrania.operamusicradio.Radio250267.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio250267_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio250267/radio_playlist_889780_740234_250267";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.playlistId = this.getClass().getName();

        Radio250267_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250267_track_files);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250267_track_titles);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250267_track_descriptions);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250267_track_types);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", "Radio250267_playlist.json");
        // Saving after expansion is why the EXPANDED broadcast handler does not save again.
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
        this.showRefreshAction();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback. It returns whether anything changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Radio250267 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean storageReady;
            boolean canDownload;
            CacheItem cacheItem;
            int i;
            int count;
            String uri;
            boolean isCurrent;
            boolean isPlayingItem;
            CacheItem.CacheState status;
            AudioItem audioItem;
            AudioItem currentItem;
            boolean valid;
            boolean changed= false;
            // Nothing is done without both a playlist and a bound cache service; changed then
            // stays false.
            Playlist playlist= this.activity.playlist;
            if((playlist != null) && (this.activity.audioCacheService != null)) {
                storageReady= NetworkState.isStorageAvailable();
                canDownload= NetworkState.isOnline();
                if(this.activity.audioService != null) {
                    // Play markers are trusted only when the service plays this playlist;
                    // otherwise currentItem is the empty item, so no row counts as playing.
                    isCurrent= this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    currentItem= isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count= this.activity.playlist.size();
                    for(i= 0; (i < count) && (!this.isCancelled()); ++i) {
                        audioItem= this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            uri= audioItem.uri;
                            isPlayingItem= audioItem.isSameAs(currentItem);
                            if(this.activity.audioCacheService.isReady(uri)) {
                                cacheItem= this.activity.audioCacheService.getCacheItem(uri);
                                // A marked entry stays marked only if storage is available and its
                                // cache file exists; otherwise it is unmarked.
                                if(cacheItem.marked) {
                                    valid= (storageReady && ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if(!valid) {
                                        this.activity.audioCacheService.setMarked(uri, false);
                                        changed= true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    valid= (storageReady && ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if(valid) {
                                        this.activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed= true;
                                }
                                CacheItem.CacheState state= cacheItem.state;
                                // When online, queued entries for downloadable non-live items are
                                // sent to download.
                                if(canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if(audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrent || !isPlayingItem))) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed= true;
                                }
                            }
                            // The item being played gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other state the item is
                            // skipped.
                            if(isCurrent && isPlayingItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    status= this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if(this.activity.audioService.isPaused()) {
                                    status= CacheItem.CacheState.PAUSED;
                                } else continue;
                                this.activity.audioCacheService.setStatus(uri, status);
                                changed= true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play state is touched
                    // and nothing is downloaded.
                    count= this.activity.playlist.size();
                    for(i= 0; (i < count) && (!this.isCancelled()); ++i) {
                        audioItem= this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            uri= audioItem.uri;
                            if(this.activity.audioCacheService.isReady(uri)) {
                                cacheItem= this.activity.audioCacheService.getCacheItem(uri);
                                // A marked entry whose file is still valid is skipped; every other
                                // entry that gets here changes and sets changed.
                                if(cacheItem.marked) {
                                    valid= (storageReady && ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if(valid) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setMarked(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    valid= (storageReady && ((this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if(valid) {
                                        this.activity.audioCacheService.setMarked(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed= true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service= this.activity.audioCacheService;
            }

            // Boxed so it passes through AsyncTask's Object result to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed= (Boolean)object;
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if((!this.isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter ad= this.activity.recyclerView.getAdapter();
                if(ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one drops that value for
     * state saved under the old name.
     */
    public static final String DIALOG_STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    public static final String DIALOG_STATE_BAD_TRACK_INFO = "LastBad7Html";
    public static final String DIALOG_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String DIALOG_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String DIALOG_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String DIALOG_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String DIALOG_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String DIALOG_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String DIALOG_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String DIALOG_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String OUT_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    public static final String OUT_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String OUT_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String OUT_STATE_STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids used by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_PROGRESS_ID = 3;
    public static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Request codes 1 to 3 are also the context-menu group ids and the type values of
     * setAudioAsSound, so one number names the ringtone kind throughout.
     */
    public static final int REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_RINGTONE = 1;
    public static final int REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    public static final int REQUEST_WRITE_EXTENSION_STORAGE_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings page, checked in onActivityResult.
     */
    public static final int REQUEST_PERMISSION_FROM_SETTINGS = 50;
}
