/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * Shoutcast cleared, after removing dialog 3 and clearing the pending item and task; Analytics
 * records this as the AssetFileDescriptor error path.
 */
package com.syrania.operamusicradio;

final class Radio249843Closure17 implements Runnable {

    final Radio249843 radio;
    final AudioItem item;

    Radio249843Closure17(Radio249843 mRadio, AudioItem audioItem) {
        radio = mRadio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249843.clearPendingItem(radio);
        Radio249843.clearPendingTask(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        Radio249843.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
