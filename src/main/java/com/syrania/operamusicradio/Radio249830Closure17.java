/*
 * Fallback for when track info cannot be read for an item. It closes the retrieving dialog and
 * still opens the track info dialog, with only the title and description filled and every other
 * field blank.
 */
package com.syrania.operamusicradio;

final class Radio249830Closure17 implements Runnable {
    final Radio249830 radio;
    final AudioItem item;

    Radio249830Closure17(Radio249830 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        // Couldn't get track info, but still show something (the description).
        Radio249830.clearPendingItem(radio);
        Radio249830.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249830.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The label tells this fallback apart from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
