/*
 * Loads a named app-private cache file into the map AudioCacheService holds for that name, or into
 * a new map, on the IntentService worker thread, and announces the outcome by a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (FILENAME) into the map AudioCacheService keeps under that name, or a new one,
 * and reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.syrania.operamusicradio.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(null);
        }
        String result;
        try {
            map.load(this, filename);
            // Only a successful load registers the map, so a new map made for a missing or bad
            // file is dropped.
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.syrania.operamusicradio.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
