/*
 * Opens the track-info dialog with only the item's title and description, leaving the artist,
 * album, year and shoutcast fields blank. The analytics event it sends records an
 * AssetFileDescriptor error instead of a metadata result.
 */
package com.syrania.operamusicradio;

final class Radio249862Closure17  implements Runnable {
    final Radio249862 radio;
    final AudioItem item;

    Radio249862Closure17(Radio249862 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249862.clearPendingItem(radio);
        // The pending item and task are both cleared here, before any field is set.
        Radio249862.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249862.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");

    }
}
