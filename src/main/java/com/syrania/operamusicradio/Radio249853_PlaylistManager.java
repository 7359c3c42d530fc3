/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each selected by an action string built from getActionPrefix. Every step records its progress
 * through setStatus, which keeps the volatile status field and a STATUS entry in private shared
 * preferences in step, so other components can poll it through readStatus and the is… helpers.
 * Outcomes go out as local broadcasts, and a loaded or expanded playlist is kept in the static
 * sharedPlaylist, which EXPAND and SAVE then read. A CANCEL intent is caught in onStartCommand on
 * the main thread and sets flags that the worker checks after each long step.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249853_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist set by the last successful load or expand; being static, it outlives
     * each service instance and is reachable through the static accessors.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the value last written to preferences; volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; nothing here resets
     * it, so once set it affects every later request this instance handles.
     */
    private volatile boolean cancelled = false;

    /**
     * Kept in a field so that onStartCommand and onDestroy can reach the expansion that is running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Kept in a field so that CANCEL and onDestroy can mark the current load or save cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    public Radio249853_PlaylistManager() {
        super("Radio249853_PlaylistManager");
    }

    /**
     * Builds a LOAD request; a MAX_AGE of 0 turns off the staleness check in loadPlaylist, unlike
     * the 86400000 ms default that applies when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Radio249853_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
            Radio249853_PlaylistManager.class);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancellation, failure, staleness or a missing file,
     * with the reason left in status. Age is the time read before loading minus the loader's
     * timestamp: with maxAge 86400000, a timestamp 90000000 ms old gives STALE, and so does a
     * future timestamp, whose age is negative. A maxAge of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // A cancelled or failed loader sets no new status here, so status stays LOADING as
                // set by onHandleIntent and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts and before
                        // sharedPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file gets its own status; onHandleIntent then reports
                // PLAYLIST_NOT_LOADED carrying it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus wrote, from a preferences file named by the action prefix without its
     * trailing dot; returns UNKNOWN when no STATUS exists. valueOf throws if the stored text is
     * not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
            Radio249853_PlaylistManager.getActionPrefix().substring(0, Radio249853_PlaylistManager.getActionPrefix().length() - 1),
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Root of every action, broadcast and preferences name used here; the preferences name drops
     * the final dot, so a change here moves readers and writers together.
     */
    public static String getActionPrefix() {
        return "com.syrania.operamusicradio.Radio249853.PlaylistManager.";
    }

    static void setSharedPlaylist(final Playlist playlist) {
        Radio249853_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
     * error broadcast; success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Set before writing so isSavingOrExpanding sees it, and so onDestroy leaves the
            // loader running during the write.
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio249853_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
            Radio249853_PlaylistManager.getActionPrefix().substring(0, Radio249853_PlaylistManager.getActionPrefix().length() - 1),
            Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers call setStatus first; filename and playlistId
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(Radio249853_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read preferences rather than the field, so any component with a ContextWrapper
     * can use them without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed by every broadcast sent from onHandleIntent, savePlaylist and broadcastError.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Interrupt the loader unless saving
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                // Cancels by writing the loader's state field directly; the expander below is
                // cancelled whatever the status.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio249853_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                // Intents not built by createLoadIntent fall back to a one-day (86400000 ms)
                // maximum age.
                final long maxAgeMilliSecs = intent.getLongExtra("com.syrania.operamusicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loading because CANCEL can arrive on the main thread while
                    // loadPlaylist runs; any of the three signals yields CANCELLED_LOADING even if
                    // a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio249853_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so receivers can fetch it through
                            // getSharedPlaylist.
                            Radio249853_PlaylistManager.sharedPlaylist = playlist;

                            broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING, and for a loader that failed
                    // without an exception, where status is still LOADING; the status extra lets
                    // receivers tell these apart.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio249853_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // A missing or empty filename counts as a load error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if ((Radio249853_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier LOAD or setSharedPlaylist;
                // with none, ERROR_EXPANDING is broadcast with no id.
                final Playlist playlist = Radio249853_PlaylistManager.sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;

                    // Ids of four string-array resources, passed to the expander as urls, titles,
                    // descriptions and track types.
                    final int resFilesId = intent
                        .getIntExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resTitlesId = intent.getIntExtra(
                        "com.syrania.operamusicradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resDescriptionsId = intent.getIntExtra(
                        "com.syrania.operamusicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resTrackTypesId = intent.getIntExtra(
                        "com.syrania.operamusicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.syrania.operamusicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                    // A CANCEL received before this point skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so CANCEL and onDestroy can
                            // stop it midway; folder and modes are copied from the source
                            // playlist.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {

                                final String[] urls = res.getStringArray(resFilesId);
                                final String[] titles = res.getStringArray(resTitlesId);
                                final String[] descriptions = res.getStringArray(resDescriptionsId);
                                final String[] trackTypes = res.getStringArray(resTrackTypesId);

                                this.expander.folder = playlist.folder;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                this.expander.expandMode = playlist.expandMode;

                                expandedPlaylist = this.expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, since cancel() may be called from the main
                    // thread during expansion.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio249853_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting so receivers and a later SAVE see the
                            // expanded playlist.
                            Radio249853_PlaylistManager.sharedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra("com.syrania.operamusicradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // taking status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if ((Radio249853_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.syrania.operamusicradio.PlaylistManager.extra.FILENAME");
                // Saves whatever sharedPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = Radio249853_PlaylistManager.sharedPlaylist;

                savePlaylist(playlist, filename);
                return;
            }

            if ((Radio249853_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio249853_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
