/*
 * Shows the track-info dialog for one audio item using only its title and description, with the
 * artist, album, year and Shoutcast fields set to empty strings.
 */
package com.syrania.operamusicradio;

final class Radio249860Closure17 implements Runnable {
    final Radio249860 radio;
    final AudioItem item;

    Radio249860Closure17(Radio249860 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249860.clearPendingItem(radio);
        Radio249860.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249860.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This label marks the error path, unlike the "MediaMetadata" label logged when metadata
        // arrives.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
