/*
 * Fills the radio's track-info fields from metadata fetched for one item, then swaps the
 * retrieving dialog for the track info dialog. Title and description always come from the item;
 * artist, album and year come from the metadata when it is present.
 */
package com.syrania.operamusicradio;

final class Radio249830Closure16 implements MetadataListener {
    final Radio249830 radio;
    final AudioItem item;

    Radio249830Closure16(Radio249830 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is the "retrieving track info" dialog.
        radio.removeDialog(3);

        Radio249830.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // Display blank values if null input.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Blanked on every call, so a shoutcast value from an earlier lookup never shows with this
        // item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249830.resetTrackInfoScroll(radio);
        // Fields and the showing flag are all set before the dialog is opened below.
        radio.showingTrackInfo = true;

        Radio249830.clearPendingTask(radio);

        // Dialog 2 is the track info dialog.
        radio.showDialog(2);

        // The MediaMetadata label marks this path apart from the fallback's error label.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
