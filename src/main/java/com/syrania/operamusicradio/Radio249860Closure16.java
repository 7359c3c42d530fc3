/*
 * Fills the radio's track-info fields when metadata arrives for one audio item, then shows dialog
 * 2 and logs an analytics event. Title and description come from the item. Artist, album and year
 * come from the metadata, or become empty strings when it is null, and the Shoutcast field is
 * always cleared.
 */
package com.syrania.operamusicradio;

final class Radio249860Closure16 implements MetadataListener {
    final Radio249860 radio;
    final AudioItem item;

    Radio249860Closure16(Radio249860 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed first, before the pending item and task are cleared.
        radio.removeDialog(3);
        Radio249860.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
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
        Radio249860.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249860.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
