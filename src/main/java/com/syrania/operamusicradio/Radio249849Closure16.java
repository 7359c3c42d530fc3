/*
 * Metadata callback for one audio item: it removes dialog 3 and clears the radio's pending item
 * and task. It then fills the radio's track info fields from the item and the metadata and shows
 * dialog 2.
 */
package com.syrania.operamusicradio;

final class Radio249849Closure16 implements MetadataListener {
    final Radio249849 radio;
    final AudioItem item;

    Radio249849Closure16(Radio249849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio249849.clearPendingItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249849.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio249849.clearPendingTask(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
