/*
 * Fallback that closes dialog 3, clears the pending item and task, and opens dialog 2 showing only
 * the item's title and description, with all other track info fields blank, then logs the event
 * with an error label.
 */
package com.syrania.operamusicradio;

final class Radio249835Closure17 implements Runnable {

    final Radio249835 radio;
    final AudioItem item;

    Radio249835Closure17(final Radio249835 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249835.clearPendingItem(radio);
        Radio249835.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249835.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
