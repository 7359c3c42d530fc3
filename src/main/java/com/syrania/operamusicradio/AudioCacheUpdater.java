/*
 * Records a finished download in a cache file, one request at a time as a foreground service: it
 * takes the map AudioCacheService holds for that file name or loads one, points KEY at the
 * downloaded file, marks it and sets it DOWNLOADED, then saves the map. The result is broadcast as
 * SAVED or ERROR.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download (KEY, PATH) as done in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME), in the foreground, and reports SAVED or ERROR echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.syrania.operamusicradio.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Shared with AudioCacheSaver, so both services show this notification on the audio_cache
     * channel under the same id.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.status_downloading)).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // A missing file leaves the map empty and the save below creates it; any other
                    // load error skips to ERROR.
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file.
                }
            }
            // Only the file name is stored, so getPath rebuilds the full path from the cache
            // directory; setPath deletes the item's earlier file when its name differs.
            map.setPath(key, new File(request.getStringExtra(EXTRA + "PATH")).getName());
            map.setMarked(key, true);
            // Set after path and mark, so a status listener notified here reads the finished item.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.syrania.operamusicradio.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including KEY and PATH, is copied into the result.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
