/*
 * Fills the radio's track-info fields from media metadata for one AudioItem, then opens the
 * track-info dialog. The title and description always come from the item; the artist, album and
 * year come from the metadata when it is present.
 */
package com.syrania.operamusicradio;

final class Radio249862Closure16 implements MetadataListener {
    final Radio249862 radio;
    final AudioItem item;

    Radio249862Closure16(Radio249862 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override // com.syrania.operamusicradio.MetadataListener
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the pending state is cleared before dialog 2 is shown,
        // matching the Runnable fallback path.
        radio.removeDialog(3);
        Radio249862.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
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
        Radio249862.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249862.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
