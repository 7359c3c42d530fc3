/*
 * Receives media metadata for a captured item and opens the track-info dialog, filling the radio's
 * track fields from the item and, when there is metadata, from it.
 */
package com.syrania.operamusicradio;

final class Radio249840Closure16 implements MetadataListener {
    final Radio249840 radio;

    final AudioItem audioItem;

    Radio249840Closure16(Radio249840 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {

        // Dialog 3 is removed and the pending item cleared before any track field is set.
        radio.removeDialog(3);
        Radio249840.clearPendingItem(radio);
        radio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // With null metadata the dialog still opens, and artist, album and year become empty
            // strings rather than null.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio249840.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // The pending task is cleared only after showingTrackInfo is set.
        Radio249840.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
