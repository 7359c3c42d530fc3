package com.syrania.operamusicradio;

/**
 * The audio cache's record of one uri: its state, whether its downloaded file is present (marked), the
 * file's name in the cache directory, and the saved playback position.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

    public final CacheState state;
    public final boolean marked;
    public final String fileName;
    public final int progress;

    CacheItem(CacheState state, boolean marked, String fileName, int progress) {
        this.state = state;
        this.marked = marked;
        this.fileName = fileName;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
