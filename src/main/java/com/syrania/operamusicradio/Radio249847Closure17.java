/*
 * Shows the track info when metadata could not be read: fills the Radio249847 fields from the
 * AudioItem alone, with artist, album, year and the shoutcast field set empty, then replaces
 * dialog 3 with dialog 2 and logs the event under an error label.
 */
package com.syrania.operamusicradio;

final class Radio249847Closure17 implements Runnable {
    final Radio249847 radio;
    final AudioItem item;

    Radio249847Closure17(Radio249847 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249847.clearPendingItem(radio);
        Radio249847.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249847.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
