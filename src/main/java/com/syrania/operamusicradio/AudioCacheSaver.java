/*
 * Writes the map AudioCacheService holds under a file name to that app-private file, one request
 * at a time as a foreground service, and broadcasts SAVED or ERROR with the name.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService keeps under FILENAME to that file, in the foreground, and reports
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.syrania.operamusicradio.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started once in onCreate, the foreground notification covers every queued request and
        // shares its id with AudioCacheUpdater.
        startForeground(R.id.audio_download_notification, AudioCacheUpdater.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            map.save(this, filename);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.syrania.operamusicradio.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
