/*
 * Plays one playlist's tracks with a MediaPlayer that is released and rebuilt for each new track.
 * Start intents carry the actions; a PLAY for a playlist that is not set stores its id, track
 * index and a PendingIntent, fires that intent, and waits for a PlaylistManager to call
 * onPlaylistLoaded from its worker thread, which posts the playback to the main thread. Every
 * state change goes through setState, which mirrors it into the playlist, moves the service in or
 * out of the foreground and broadcasts STATE_CHANGED. Screens bind through ServiceBinder and read
 * the state with the getters.
 */
package com.syrania.operamusicradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions, bound by the station screens, and reports what it does by local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before any
     * track.
     */
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String PREFIX = "com.syrania.operamusicradio.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy so the static callbacks can reach the running
     * service; volatile makes the write visible to the manager's thread.
     */
    private static volatile AudioService instance;

    /** Player type the bound screen asked for (3 for radio). */
    public int playerType;
    /**
     * Bound to the main looper so onPlaylistLoaded can move its work onto the main thread, where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /** Set while a PLAY for a playlist that is not loaded yet waits for it; cleared when a screen takes over. */
    private boolean autoPlay;
    /**
     * These pending fields describe the PLAY that autoPlay says is waiting; the callbacks read
     * them only while autoPlay is true.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null; a null or unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given: play then takes the playlist's current track, or the
            // first.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY naming another playlist than the one set, or any when none is set, waits for
            // that playlist instead of playing the old one.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                sendPendingLoad();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT and PREVIOUS move the playlist first and always restart the new current track,
            // even when it was paused; a null item stops playback.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentItem());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrentItem());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /**
     * Called by a PlaylistManager, on its worker thread, when it has loaded a playlist: a PLAY that waits
     * for this playlist plays it now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The id and autoPlay are checked on the main thread, so a PLAY or setAutoPlay(false)
            // handled before this task runs decides whether it still plays.
            service.handler.post(() -> {
                // For example, PLAY with PLAYLIST_ID X and TRACK_INDEX 3 stores X and 3; when X
                // arrives it is set and its track 3 played, while a loaded playlist Y is ignored.
                if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            });
        }
    }

    /**
     * Called by a PlaylistManager, on its worker thread, when it has expanded the playlist given: a PLAY
     * that waits for it asks again to load it, which the manager does once it has saved the expanded one.
     */
    static void onPlaylistExpanded(Playlist previous) {
        // Unlike onPlaylistLoaded, this reads autoPlay and the pending id on the caller's thread.
        AudioService service = instance;
        if (service != null && previous != null && service.autoPlay && previous.id != null
                && previous.id.equals(service.pendingPlaylistId)) {
            service.sendPendingLoad();
        }
    }

    private void sendPendingLoad() {
        // Without a load intent nothing is requested, and autoPlay stays set until a matching
        // onPlaylistLoaded or setAutoPlay clears it.
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can no longer load the playlist, so the wait is
                // dropped and the next loaded playlist does not start by itself.
                autoPlay = false;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Stops playback and forgets the current track, keeping the playlist.
     */
    public void resetPlayback() {
        stop();
        if (playlist != null) {
            // With the playlist's index at -1, a later PLAY without an index takes max(-1, 0), the
            // first track.
            playlist.setCurrentIndex(-1);
        }
    }

    /**
     * Returns the playback position in ms, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        // Preparing and Stopped give -1, since the player has no position to report yet or has
        // been released.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Returns true when the current track is played from the web rather than from a file.
     */
    public boolean isStreaming() {
        // Any http or https uri counts as streaming, on-demand files included.
        return currentItem != null && currentItem.isShareable();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These getters let bound screens build start intents without the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist's track at the index (the current one, or the first, when -1), resuming it if
     * it is the paused track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For -1 with current index 4, track 4 is played; with current index -1, max gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // Resumes only when paused on the same uri with the player still held; otherwise the track
        // restarts from the beginning.
        if (state == PlaybackState.Paused && player != null && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // The old player is released first so two players never overlap; a null item stops
        // instead.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // The track broadcasts go out before preparing, so screens show the new track while it is
        // Preparing or after it fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running with the screen off while playing.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one: folder "opera"
                // and uri "a.mp3" open "opera/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor is closed right after setDataSource, which takes the asset's
                // offset and length within the packed file.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared starts playback later, so the state is
            // Preparing until then.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset, stops playback and reports the
            // exception's message, or the uri when it has none.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    private void pause() {
        // Ignored unless playing, so a track that is still Preparing cannot be paused and starts
        // when ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Even when already stopped, this drops the current item, sets Stopped again and
        // broadcasts position 0.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Stopping first makes the ERROR broadcast come after STATE_CHANGED with Stopped.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track advances the playlist with AUTOMATIC; when no current item is left,
        // startTrack stops.
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        startTrack(playlist.getCurrentItem());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
        // the message is the title, which may be null.
        fail(currentItem != null ? currentItem.title : null);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the playback state too, in its playbackState field.
            playlist.playbackState = newState;
        }
        // Only Playing keeps the service in the foreground; Paused leaves the notification up but
        // removable, while Stopped removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /**
     * The playing notification; touching it opens the activity that owns the playlist.
     */
    private Notification buildNotification() {
        // playlist.id is used as the class name of the activity to open; Playing is reached only
        // through play or startTrack, both of which use the playlist.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
