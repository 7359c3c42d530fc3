package com.syrania.operamusicradio;

/**
 * How the user prefers to play tracks: streamed, or downloaded first.
 */
public enum PlayerType {
    /**
     * Default held in Radio249835.streamType until onStart reads the preference.
     */
    STREAM,
    DOWNLOAD
}
