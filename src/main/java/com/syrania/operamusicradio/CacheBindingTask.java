package com.syrania.operamusicradio;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService).
 */
public interface CacheBindingTask {
    /**
     * Told each time an item's cache state changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    boolean isCached(String uri);

    boolean isReady(String uri);

    CacheItem getCacheItem(String uri);

    void cancelDownload(String uri);

    String getCachePath(String uri);

    boolean deleteCached(String uri);

    boolean download(String uri);

    void setCurrentCache(String filename);

    void mergeAndDelete(String filename);

    void setStatus(String uri, CacheItem.CacheState state);

    void setMarked(String uri, boolean marked);

    void setProgress2(String uri, int progress);

    boolean startDownload(String uri, boolean replacing, boolean autoplay, PendingIntent autoplayIntent);
}
