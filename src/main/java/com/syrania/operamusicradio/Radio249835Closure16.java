/*
 * Metadata callback for one item: it closes dialog 3, clears the radio's pending item and task,
 * fills the radio's track info fields from the item and the metadata, then opens dialog 2 and logs
 * an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249835Closure16 implements MetadataListener {

    final Radio249835 radio;
    final AudioItem item;

    Radio249835Closure16(final Radio249835 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.syrania.operamusicradio.MetadataListener
    public final void onMetadata(final TrackInfo info) {
        radio.removeDialog(3);
        Radio249835.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with blank artist, album and year; the
        // Shoutcast field is always blank on this path.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249835.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249835.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
