/*
 * Fills the radio's track-info fields for the captured item from metadata, then clears the pending
 * item and task, removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.syrania.operamusicradio;

final class Radio249825Closure16
        implements MetadataListener {
    final AudioItem item;
    final Radio249825 radio;

    Radio249825Closure16(Radio249825 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo ti) {
        radio.removeDialog(3);
        Radio249825.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blanked; title and
        // description always come from the item, and the shoutcast field is always emptied.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249825.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249825.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
