/*
 * Fallback that shows track info for one AudioItem using only its title and description. It blanks
 * the artist, album, year and shoutcast fields after closing dialog 3 and clearing the pending
 * state.
 */
package com.syrania.operamusicradio;

final class Radio249851Closure17 implements Runnable {
    final Radio249851 radio;
    final AudioItem audioItem;

    Radio249851Closure17(Radio249851 param, AudioItem loadingAudioItem) {
        super();
        this.radio = param;
        this.audioItem = loadingAudioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249851.clearPendingItem(radio);
        Radio249851.clearPendingTask(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio249851.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This label differs from the MediaMetadata event sent in Radio249851Closure16.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
