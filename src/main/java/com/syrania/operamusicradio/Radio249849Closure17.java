/*
 * Removes dialog 3, clears the pending item and task, and shows dialog 2 using only the item's
 * title and description. The other track info fields are blanked so that no earlier values remain,
 * and an analytics event is recorded.
 */
package com.syrania.operamusicradio;

final class Radio249849Closure17 implements Runnable {
    final Radio249849 radio;
    final AudioItem item;

    Radio249849Closure17(Radio249849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio249849.clearPendingItem(this.radio);
        Radio249849.clearPendingTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249849.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
