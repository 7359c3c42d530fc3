/*
 * Opens the track-info dialog for a captured item without any metadata: it removes dialog 3,
 * clears the pending item and task, and shows only the item's title and description.
 */
package com.syrania.operamusicradio;

final class Radio249840Closure17 implements Runnable {
    final Radio249840 radio;
    final AudioItem audioItem;

    Radio249840Closure17(Radio249840 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249840.clearPendingItem(radio);
        Radio249840.clearPendingTask(radio);
        radio.trackInfoTitle = audioItem.title;
        // Unlike the metadata path, artist, album and year are blanked here in every case.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio249840.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The event label marks this as the error path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
