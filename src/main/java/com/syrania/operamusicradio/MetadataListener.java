package com.syrania.operamusicradio;

/**
 * Receives, on the main thread, the metadata read from a track, or null when it could not be read.
 */
interface MetadataListener {
    void onMetadata(TrackInfo info);
}
