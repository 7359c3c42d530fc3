/*
 * Shows track info for one AudioItem when no metadata was obtained. Only the item's title and
 * description are used, and artist, album, year and Shoutcast are blanked before dialog 2 opens.
 */
package com.syrania.operamusicradio;

final class Radio249855Closure17 implements Runnable {
    final Radio249855 radio;
    final AudioItem item;

    Radio249855Closure17(Radio249855 radio249855, AudioItem audioItem) {
        this.radio = radio249855;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The pending item and task are both cleared before any field is written.
        Radio249855.clearPendingItem(this.radio);
        Radio249855.clearPendingTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249855.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
