/*
 * Shows the track info for one AudioItem once its metadata arrives: closes dialog 3, takes title
 * and description from the item and artist, album and year from the metadata, then opens dialog 2
 * and records an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249847Closure16 implements MetadataListener {
    final Radio249847 radio;
    final AudioItem item;

    Radio249847Closure16(Radio249847 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio249847.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values left from an
        // earlier track are overwritten rather than shown again.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249847.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249847.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
