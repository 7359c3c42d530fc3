/*
 * When metadata for an audio item arrives, fills the radio's track info fields from the item and
 * that metadata, then opens the track info dialog and logs an analytics event. Pending item and
 * task state on the radio are cleared along the way.
 */
package com.syrania.operamusicradio;

final class Radio249839Closure16 implements MetadataListener {
    final Radio249839 radio;
    final AudioItem item;

    Radio249839Closure16(Radio249839 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void onMetadata(final TrackInfo trackInfo) {
        // remove the track info change dialog
        radio.removeDialog(3);
        Radio249839.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blanked instead of
        // kept from an earlier track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Blanked so a value from an earlier track does not carry over.
        radio.trackInfoShoutcast = "";

        // get the track description
        radio.trackInfoDescription = item.description;

        Radio249839.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249839.clearPendingTask(radio);

        // display the track info
        radio.showDialog(2);

        // analytics (info)
        Analytics.trackEvent(
            "Radio",
                "Show Track Info",
                "MediaMetadata");
    }
}
