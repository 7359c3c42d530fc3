/*
 * Runnable fallback that shows the track-info dialog for the captured item without metadata: it
 * removes dialog 3, clears the pending item and task, fills only title and description, blanks the
 * other fields and logs an error-labelled analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249825Closure17
        implements Runnable {
    final AudioItem item;
    final Radio249825 radio;

    Radio249825Closure17(Radio249825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249825.clearPendingItem(radio);
        Radio249825.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249825.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
