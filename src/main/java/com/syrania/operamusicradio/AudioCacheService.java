/*
 * Runs as an Android service that holds the current audio cache map, starts downloads through
 * FileDownloader, and hands saves and loads to AudioCacheSaver and AudioCacheLoader. It learns
 * their outcomes through four local broadcast receivers registered in onCreate. Clients reach it
 * through the binder's CacheBindingTask methods or through action intents in onStartCommand. Every
 * status change in the map goes through statusCallback, which stamps lastChangeTime and
 * rebroadcasts the change. pendingDownloads and activeDownloads keep the service in the foreground
 * until the last download ends, and then changed data is saved. savingFilename and loadingFilename
 * gate requests so the same name is not saved or loaded twice at once.
 */
package com.syrania.operamusicradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.syrania.operamusicradio.CacheItem.CacheState;
import com.syrania.operamusicradio.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map and runs its downloads, saves and loads. A static Map, global to all
 * services of this class, holds the maps used by the saver and loader.
 */
public class AudioCacheService extends Service implements CacheBindingTask {
    /**
     * Handles AudioCacheSaver results. The three actions differ only in what they rebroadcast. A
     * result counts only when its name equals savingFilename, and results for any other name are
     * ignored. After a matching result, savingFilename is cleared and any load held in
     * autoplayFilename is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Stamping lastSaveTime makes hasChanged false until the next change, so saveIfChanged
            // does not write the same data again.
            if ("com.syrania.operamusicradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                // A missing FILENAME extra, or a result for a save that a newer startSave has
                // replaced, falls through with no effect.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    // Clearing the name reopens startSave, which refuses a name equal to
                    // savingFilename.
                    savingFilename = "";

                    // Load the pending cache file after the save
                    if (autoplayFilename != null && autoplayFilename.length() > 0) {
                        // If the same name is already loading, loadFile does nothing, and the next
                        // line still drops the request so it is not retried after a later save.
                        loadFile(autoplayFilename);
                        autoplayFilename = "";
                    }
                }
            } else if ("com.syrania.operamusicradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The cancellation is passed on to local listeners under the cache file's
                    // name.
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";

                    // Load the pending cache file after the save
                    if (autoplayFilename != null && autoplayFilename.length() > 0) {
                        loadFile(autoplayFilename);
                        autoplayFilename = "";
                    }
                }
            } else if ("com.syrania.operamusicradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with a cancel, lastSaveTime is not touched, so the data still counts as
                    // changed.
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";

                    // Load the pending cache file after the save
                    if (autoplayFilename != null && autoplayFilename.length() > 0) {
                        loadFile(autoplayFilename);
                        autoplayFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, which come in two kinds told apart by the MERGE_AND_DELETE
     * extra. Ordinary loads are started by loadFile for the current file. Merge loads are started
     * by mergeAndDelete for some other file, whose map is folded into the current one and whose
     * file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrania.operamusicradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                // Both kinds need a non-empty file name.
                if (filename != null && filename.length() > 0) {
                    boolean delete =
                            intent.getBooleanExtra("com.syrania.operamusicradio.extra.MERGE_AND_DELETE", false);
                    if (delete) {
                        // A merge of the current file's own name yields null, so the current map
                        // is never merged into itself. The map is looked up by name in
                        // audioCacheMaps, and when none is recorded this branch does nothing: the
                        // file is neither deleted nor marked.
                        AudioCacheMap newMap =
                                (filename.equals(currentFilename)) ? null : getCacheMap(filename);
                        if (newMap != null) {
                            // The loaded map becomes cacheMap, so it must report through this
                            // service's listeners from now on.
                            newMap.deletionListener = deletionListener;
                            newMap.statusCallback = statusCallback;
                            if (newMap != cacheMap && cacheMap != null) {
                                // The map that was current is merged into the loaded one, and the
                                // loaded map then replaces it.
                                newMap.mergeFrom(cacheMap);
                            }
                            cacheMap = newMap;

                            // Record the merged map under the current name
                            putCacheMap(currentFilename, cacheMap);

                            // Delete the merged file and mark it as not found so that it is not
                            // loaded again.
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name in the app's private files
                            // directory.
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs in a FileDeleteTask, and this callback ignores
                                // its result; a failed delete is not reported.
                                DeleteCallback callback = success -> {
                                    // The result is not needed here
                                };
                                FileDeleteTask task = new FileDeleteTask(callback);
                                task.execute(path);
                            }
                            // The notfound flag makes later mergeAndDelete calls for this name
                            // return early, even if the delete above failed.
                            markNotFound(AudioCacheService.this, filename);
                            // Drops the map record kept under the merged-away name.
                            if (audioCacheMaps != null) audioCacheMaps.remove(filename);
                            // Stamping lastChangeTime makes hasChanged true, so the merged result
                            // is written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Ordinary loads count only for the current file. If no map is recorded
                        // under the name, switchCache installs a fresh map and calls loadFile.
                        // That call does nothing because loadingFilename still equals the name at
                        // this point, which is why loadingFilename is cleared only afterwards.
                        switchCache(filename, true);

                        if (filename.equals(autoplayFilename)) {
                            autoplayFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.syrania.operamusicradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                // Only the load being tracked in loadingFilename is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.syrania.operamusicradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                // A merge of a file that is missing is recorded as not found, so mergeAndDelete
                // skips it next time, and no error is broadcast. markNotFound returns early on a
                // null or empty name.
                boolean fromobsolete =
                        intent.getBooleanExtra("com.syrania.operamusicradio.extra.MERGE_AND_DELETE", false);
                if (fromobsolete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.syrania.operamusicradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
                boolean fromobsolete =
                        intent.getBooleanExtra("com.syrania.operamusicradio.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; only the tracked ordinary load raises
                // an error broadcast.
                if (!fromobsolete && filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. A broadcast is handled when it names the current cache
     * file (local) or, for another cache file, when the current map reports its URI as ready.
     * Downloads that leave the foreground count update pendingDownloads and activeDownloads, and
     * the last one to end triggers a save and stopForeground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra(
                    "com.syrania.operamusicradio.extra.AUDIO_CACHE_FILENAME");
            // local is false when the broadcast has no AUDIO_CACHE_FILENAME or names a different
            // cache file.
            boolean local = (filename != null && filename.equals(currentFilename));

            // addPending stores URIs in a set, so a repeat DOWNLOADING broadcast for one URI adds
            // nothing. activeDownloads is not raised here; only startDownload raises it.
            if ("com.syrania.operamusicradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (local || cacheMap.isReady(uri))) {
                    String path = intent.getStringExtra("com.syrania.operamusicradio.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheState.DOWNLOADING);
                    addPending(uri);

                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }

            // This starts a second if chain. An intent carries one action, so at most one branch
            // of the two chains runs.
            if ("com.syrania.operamusicradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (local || cacheMap.isReady(uri)) {
                        String path = intent.getStringExtra("com.syrania.operamusicradio.extra.TO_PATH");

                        // Each setter goes through statusCallback, so both changes are rebroadcast
                        // and stamp lastChangeTime.
                        cacheMap.setMarked(uri, true);
                        cacheMap.setStatus(uri, CacheState.DOWNLOADED);

                        boolean autoplay =
                                intent.getBooleanExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                        // The PendingIntent travels with the download intent from startDownload. A
                        // CanceledException from a cancelled PendingIntent is swallowed.
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // This must be worked out before the URI leaves pendingDownloads below,
                        // because isQueued is false once it is removed.
                        boolean foreground = local;
                        if (!foreground) {
                            foreground = isQueued(uri);

                        }

                        // An emptied set is set back to null, and addPending creates a new one on
                        // demand.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);

                        if (foreground) {
                            // The count is clamped at zero so extra completions cannot drive it
                            // negative. When the last download ends, the changed map is saved and
                            // stopForeground(true) removes the progress notification.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Results for another cache file are forwarded to AudioCacheUpdater. If that
                    // URI is also ready in the current map, both this block and the one above run.
                    // For example, a download for cache file "b" while "a" is current updates
                    // "a"'s map and also starts the updater for "b".
                    if (!local) {
                        String path = intent.getStringExtra("com.syrania.operamusicradio.extra.TO_PATH");

                        // The updater starts only when the cache name, URI and path are all
                        // non-empty.
                        if (filename != null && filename.length() > 0 && uri != null &&
                                uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.syrania.operamusicradio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three keys set next then override any
                                // same-named extras.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.syrania.operamusicradio.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.syrania.operamusicradio.extra.KEY", uri);
                            updaterIntent.putExtra("com.syrania.operamusicradio.extra.PATH", path);

                            // On API 26 and later, a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (local || cacheMap.isReady(uri))) {
                    long progress = intent.getLongExtra("com.syrania.operamusicradio.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.syrania.operamusicradio.extra.TOTAL_BYTES", 0L);
                    String file = intent.getStringExtra("com.syrania.operamusicradio.extra.TO_PATH");
                    // The notification shows only the last path segment. For example,
                    // "/data/files/cache/aria.mp3" becomes "aria.mp3". A backslash is tried only
                    // when there is no '/'.
                    if (file == null) {
                        file = "";
                    } else {
                        int sep = file.lastIndexOf('/');
                        if (sep < 0) sep = file.lastIndexOf('\\');
                        if (sep >= 0) {
                            file = file.substring(sep + 1);
                        }
                    }

                    // The shared builder is reused, so this text stays on it for later
                    // notifications. Casting to int wraps byte counts above 2147483647.
                    Notification notification =
                            getNotificationBuilder().setContentText(file).
                                    setProgress((int) total, (int) progress, false).
                                    build();

                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.syrania.operamusicradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (local || cacheMap.isReady(uri))) {
                    // Every matching cancel sets CANCELLED, but only foreground downloads release
                    // their pending entry and count.
                    cacheMap.setStatus(uri, CacheState.CANCELLED);

                    // isQueued is checked before the removal below for the same reason as in
                    // DOWNLOADED.
                    boolean foreground = (local || isQueued(uri));
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.syrania.operamusicradio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (local || cacheMap.isReady(uri))) {
                    cacheMap.setStatus(uri, CacheState.ERROR);

                    // The variable holds the error message text, not a path. It is sent as the
                    // FILE extra when present, and a plain error is sent otherwise.
                    String path = intent.getStringExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE");
                    if (path == null || path.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {

                        AudioCacheService.this.broadcastError(path);
                    }

                    // Foreground bookkeeping follows the same rules as for a cancel.
                    boolean foreground = local || isQueued(uri);
                    if (foreground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. A URI
     * still in pendingDownloads gives up its entry and its share of activeDownloads. SAVED always
     * rebroadcasts the download as finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrania.operamusicradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.syrania.operamusicradio.extra.PATH");

                    boolean autoplay =
                            intent.getBooleanExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
                    // Autoplay fires here too, because the updater's intent carries the copied
                    // AUTOPLAY extras.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only a queued URI changes the foreground count. Either way, listeners hear
                    // DOWNLOADED with the updater's path.
                    if (isQueued(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.syrania.operamusicradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.KEY");
                // A cancel from the updater is not rebroadcast. It only releases a queued URI's
                // pending entry and count.
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.syrania.operamusicradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.KEY");
                // An updater error is not rebroadcast either. It is handled like a cancel.
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Record of maps used by the saver or loader.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * The record is created lazily as a ConcurrentHashMap, which rejects null keys and values. A
     * null or empty name is ignored, and a null map removes the entry instead of being stored.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();

            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(name, map);
                } else {
                    audioCacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been recorded yet, or when
     * there is no entry for the name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(name);
        }

        return null;
    }

    /**
     * Set in onCreate, and used both to create the channel and to post progress updates.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Local broadcaster for the cache events
    LocalBroadcastManager broadcastManager;

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private String currentFilename = "";

    private int activeDownloads; // Number of downloads keeping the service in the foreground
    private Set<String> pendingDownloads; // URIs of pending downloads

    /**
     * Starts as null and is set to "" in onCreate. String.equals treats null as different, so
     * startSave accepts any name before then.
     */
    private String savingFilename; // File currently being saved
    private String loadingFilename; // File currently being loaded
    private String autoplayFilename = ""; // Cache file to load once the current save finishes

    // Time when saved or changed
    private long lastSaveTime;
    /**
     * Both stamps start at 0, so hasChanged is false until the first status change, merge or load.
     */
    private long lastChangeTime;

    /**
     * An optional extra receiver of status changes; statusCallback forwards each change to it when
     * it is non-null.
     */
    private CacheBindingTask.StatusListener listener;

    /**
     * Called by the cache map with key, path and whether the delete worked. It is declared above
     * cacheMap because field initializers run in textual order, so the map constructor gets it
     * non-null.
     */
    private AudioCacheMap.DeletionListener deletionListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            // Broadcast an error meaning the file could not be deleted
            String format = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(key, format);
        }
    };

    // Current cache map
    AudioCacheMap cacheMap = new AudioCacheMap(deletionListener);

    /**
     * This callback is not passed to the initial map here. onCreate and switchCache attach it to
     * whichever map becomes current.
     */
    private CacheBindingTask.StatusListener statusCallback = (uri, state) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(uri, state);

        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    };

    /**
     * Equal stamps count as saved. For example, a change at 1000 and a save at 1000 gives false,
     * while a change at 1001 gives true.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under the current name. startSave ignores an empty name or a save
     * already running for that name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();

            String name = currentFilename;
            AudioCacheMap map = cacheMap;

            startSave(name, map);
        }
    }

    /**
     * Static so it can take any Context. The "notfound_" prefix keys one boolean per cache name,
     * and apply writes it in the background.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0) return;

        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + name, true);
        editor.apply();
    }

    /**
     * The map is recorded under its name before the saver starts, because the saver is given only
     * the name. A repeat request for the name being saved is ignored, but a different name
     * replaces savingFilename. For example, while "a" is saving, startSave("b") makes the later
     * SAVED result for "a" ignored.
     */
    private void startSave(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null && !name.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(name, map);
            intent.putExtra("com.syrania.operamusicradio.extra.FILENAME", name);

            savingFilename = name;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map recorded under the name, a fresh map is recorded and a load is started; its
     * LOADED result later switches to the loaded map with merging. In that case the old map is not
     * merged now, even when mergeMissing is true.
     */
    private void switchCache(String newFilename, boolean mergeMissing) {
        AudioCacheMap newCache = getCacheMap(newFilename);

        if (newCache == null) {
            // Start with a fresh map and load it
            cacheMap = new AudioCacheMap(deletionListener);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(newFilename, cacheMap);

            loadFile(newFilename);
        } else {
            // Reuse the map already known under this name
            newCache.deletionListener = deletionListener;
            newCache.statusCallback = statusCallback;

            // Merging is skipped when the recorded map is already current, because a map cannot be
            // merged into itself.
            if (mergeMissing && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }

            cacheMap = newCache;
        }

        // currentFilename is set last. The loader intent carries the new name explicitly, and the
        // LOADED handler compares results against this field.
        currentFilename = newFilename;
    }

    /**
     * Forwards to the current map, which reports the change through statusCallback. The call is
     * dropped after onDestroy clears cacheMap.
     */
    @Override
    public final void setStatus(String uri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    /**
     * Built once and then reused. "audio_cache" matches the channel id created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                            setContentTitle(getString(R.string.status_downloading)).
                            setCategory(Notification.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").
                            setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A name that is already loading is refused. Only ordinary loads set loadingFilename; merge
     * loads do not. A load for the name held in autoplayFilename satisfies it, so that name is
     * cleared.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syrania.operamusicradio.extra.FILENAME", name);

            loadingFilename = name;

            startService(intent);

            if (name.equals(autoplayFilename)) {
                autoplayFilename = "";
            }
        }
    }

    @Override
    public final void setMarked(String uri, boolean isMarked) {
        if (cacheMap != null) {
            cacheMap.setMarked(uri, isMarked);
        }
    }

    /**
     * Forwards the progress value to the current map's setProgress.
     */
    @Override
    public final void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * ArraySet ignores duplicates, so the set holds each URI at most once.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(uri);
    }

    /**
     * Null-safe: false when the set has been dropped or the URI is null.
     */
    final boolean isQueued(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Undoes startDownload's increment without saving, since nothing in the map changed on these
     * early exits.
     */
    private void releaseForeground() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    // Just start a download (starts in the foreground).
    @Override
    public final boolean startDownload(String uri, boolean replacing, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // An already-queued URI returns true before the counter is raised, so duplicates do not
        // inflate activeDownloads.
        if (isQueued(uri)) return true;

        Notification notification = getNotificationBuilder().setContentText("").build();

        // Every increment is matched by releaseForeground on an early return below, or by a
        // decrement in a receiver when the download ends.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        // Sanity tests
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            // Nothing is started without a map and a non-empty URI.
            releaseForeground();
            return false; // Nothing to do
        }

        // Do not download if already in the cache and not replacing
        if (!replacing && cacheMap.isCached(uri)) {
            // File is a candidate for downloading, but check if there is a downloaded version
            // in the cache. If so, use it without downloading.
            String path = cacheMap.getPath(uri);
            File file = new File(path);

            // A file that is already on disk is reused: its status becomes READY, ALREADY_IN_CACHE
            // is sent, and no download starts. With replacing true this check is skipped.
            if (file.exists()) {
                cacheMap.setStatus(uri, CacheState.READY);
                broadcastAlreadyInCacheDownloaded(uri, path);
                releaseForeground();
                return true;
            }
        }

        // Offline requests return false without changing the item's status.
        if (!NetworkState.isOnline()) {
            releaseForeground();
            return false;
        }

        // Mark the item as queued
        cacheMap.setStatus(uri, CacheState.QUEUED);

        // This is where the cache file will be placed
        File dir = new File(cacheMap.getDirectory());
        // The mkdirs result is ignored. If the directory cannot be made, the failure shows up
        // later as a downloader error.
        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

        // Explicitly set the file name (may have already been set)
        String path = cacheMap.makePath(uri);
        // The path is stored in the map before the intent reads it back on the next lines.
        cacheMap.setPath(uri, path);

        // Create download intent
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this same extra from FileDownloader broadcasts to decide
        // whether a result is local.
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // Do not ask the downloader to overwrite an existing file
        downloadIntent.putExtra("com.syrania.operamusicradio.extra.OVERWRITE", false);

        // Disallow mime types that indicate it is not the kind of file that it should be
        ArrayList<String> mimeTypes = new ArrayList<>();
        // An HTML response would be an error page instead of audio, so that type is listed as not
        // acceptable.
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.syrania.operamusicradio.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes);

        // The URI is added to pendingDownloads after startService. DOWNLOADING also calls
        // addPending, which is harmless because the set ignores repeats.
        startService(downloadIntent);

        // It is pending download
        addPending(uri);

        // true means the download was queued, not that it finished.
        return true;
    }

    /**
     * The state travels as its enum name string, and the URI under the FILE extra.
     */
    void broadcastStatusChange(String uri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.STATUS", state.name());
        intent.putExtra("com.syrania.operamusicradio.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Rebroadcast by the saver receiver after a matching save.
     */
    void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the cache file's name.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an ordinary load or a merge completes.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", uri);
        intent.putExtra("com.syrania.operamusicradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path of the finished file.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", uri);
        intent.putExtra("com.syrania.operamusicradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets listeners tell a reused file from a fresh download.
     */
    void broadcastAlreadyInCacheDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", uri);
        intent.putExtra("com.syrania.operamusicradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, the message goes under FILE, not ERROR_MESSAGE.
     */
    void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.FROM_URI", key);
        intent.putExtra("com.syrania.operamusicradio.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each query returns a fixed fallback when cacheMap is null, which it is after onDestroy.
     */
    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }

        return false;
    }

    @Override
    public final boolean isReady(String uri) {
        if (cacheMap != null) {
            return cacheMap.isReady(uri);
        }

        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        return CacheItem.empty();
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. Their status and counts change later, when
     * FileDownloader's CANCELLED broadcast reaches the receiver.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheState state = cacheMap.getStatus(uri);

            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancel =
                        new Intent("com.syrania.operamusicradio.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                FileDownloader.class);
                cancel.putExtra("com.syrania.operamusicradio.extra.FROM_URI", uri);
                cancel.putExtra("com.syrania.operamusicradio.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.syrania.operamusicradio.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancel);
            }
        }
    }

    /**
     * Returns "" instead of null when there is no current map.
     */
    @Override
    public final String getCachePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }

        return "";
    }

    @Override
    public final boolean deleteCached(String uri) {
        // Deletion is refused for a missing map or URI, and also while offline.
        if (cacheMap == null || uri == null || uri.length() <= 0) return false;

        if (!NetworkState.isOnline()) return false;

        // Returns true for any cached URI. When the file is already gone, the item is reset at
        // once: unmarked and READY. Returns false when the URI is not cached.
        if (cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Runs when the delete task finishes. It reads the cacheMap field at that time
                    // and captures uri and path.
                    DeleteCallback callback = success -> {
                        if (success) {
                            cacheMap.setMarked(uri, false);
                            cacheMap.setStatus(uri, CacheState.READY);

                            broadcastDeleted(uri, path);
                        } else {
                            // Broadcast an error meaning the file could not be deleted
                            String format = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(uri, format);
                        }
                    };

                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(path);

                    // true here only means the delete was started.
                    return true;
                }

                cacheMap.setMarked(uri, false);
                cacheMap.setStatus(uri, CacheState.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * Sends both extras, so listeners get the URI and a readable message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.syrania.operamusicradio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syrania.operamusicradio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.syrania.operamusicradio.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain download: no replace, no autoplay, no PendingIntent.
     */
    @Override
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * The same name returns at once. With no current name, the map built so far is merged into the
     * new cache, so items set before a name was chosen are kept. Otherwise the old map is saved
     * under the old name and the new cache is switched in without merging.
     */
    @Override
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    // Nothing to change.
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No current cache name yet, so merge the current map into the new one
                    switchCache(filename, true);
                    return;
                }

                // Write out the cache under the existing name.
                putCacheMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            }

            // When cacheMap is null, the switch happens without saving anything first.
            switchCache(filename, false);
        }
    }

    /**
     * Rejects an empty name, a name flagged notfound_ by an earlier merge, and the current file.
     * The loader runs with MERGE_AND_DELETE set, and its results reach the merge branch of
     * AudioCacheLoaderReceiver.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;

        // Do not load the deleted audio file or the current map
        boolean freshEntry = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                freshEntry = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (freshEntry || filename.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.syrania.operamusicradio.extra.FILENAME", filename);
        intent.putExtra("com.syrania.operamusicradio.extra.MERGE_AND_DELETE", true);

        // loadingFilename is not set here, so a merge load does not block ordinary loads.
        startService(intent);
    }

    /**
     * Always saves the current map, whatever name it is given.
     */
    private void saveCache(String name) {
        startSave(name, cacheMap);
    }

    /**
     * A new binder is made for each bind, wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Called when all clients have unbound
        return true;
    }

    /**
     * Sets up notifications, gives the map its callbacks, and registers the four receivers before
     * any broadcast can arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) { // Build.VERSION_CODES.O
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", name,
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY placeholder is replaced, so callbacks are never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deletionListener);
        }

        // The map created in the field initializer does not yet have statusCallback.
        cacheMap.statusCallback = statusCallback;

        // Register as a file download watcher
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.syrania.operamusicradio.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.syrania.operamusicradio.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.syrania.operamusicradio.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.syrania.operamusicradio.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.syrania.operamusicradio.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        // Register a saver for when it finishes
        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.syrania.operamusicradio.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.syrania.operamusicradio.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.syrania.operamusicradio.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Resets the save gate to "" so startSave's equals check works normally.
                savingFilename = "";
            }
        }

        // Register a loader for when it finishes
        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.syrania.operamusicradio.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.syrania.operamusicradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.syrania.operamusicradio.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.syrania.operamusicradio.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFilename = "";
            }
        }

        // Register an updater for when it finishes
        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.syrania.operamusicradio.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.syrania.operamusicradio.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.syrania.operamusicradio.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so late broadcasts cannot touch state while the service
     * shuts down.
     */
    @Override
    public void onDestroy() {
        // Unregister as a file download watcher
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save it when destroyed, in case it missed the saving indicator
        saveIfChanged();

        // Remove strong references for the callbacks
        if (cacheMap != null) {
            // Detaching the callbacks keeps a map still held in the static record from pointing
            // back at this service.
            cacheMap.statusCallback = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START only creates the service or keeps it running, and
     * SET_ITEM is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.syrania.operamusicradio.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.syrania.operamusicradio.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
            // An empty FILENAME falls back to the current name. With ONLY_IF_CHANGED true, the
            // save runs only if hasChanged. For example, a change at 1001 and a save at 1000
            // saves, while equal stamps skip.
            if ((name == null || name.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                name = currentFilename;
            }

            boolean changed = intent.getBooleanExtra("com.syrania.operamusicradio.extra.ONLY_IF_CHANGED",
                    false);

            if (!changed || hasChanged()) {
                saveCache(name);
            }
        } else if (action.equals("com.syrania.operamusicradio.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.syrania.operamusicradio.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            loadFile(filename);
        } else if (action.equals("com.syrania.operamusicradio.AudioCache.action.SET_ITEM")) {
            // Do not set items through an Intent.
        } else if (action.equals("com.syrania.operamusicradio.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");
            // OVERWRITE maps to the replacing flag, so an existing cached file is downloaded
            // again.
            boolean replace =
                    intent.getBooleanExtra("com.syrania.operamusicradio.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.syrania.operamusicradio.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                    intent.getParcelableExtra("com.syrania.operamusicradio.extra.AUTOPLAY_INTENT");

            startDownload(uri, replace, autoplay, playIntent);
        } else if (action.equals("com.syrania.operamusicradio.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.syrania.operamusicradio.extra.FROM_URI");

            // The result is dropped; success or failure reaches listeners through DELETED or ERROR
            // broadcasts.
            deleteCached(uri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }

}
