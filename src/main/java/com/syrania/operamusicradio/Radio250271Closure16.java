/*
 * Fills the radio's track-info fields for one item from media metadata, clears the pending item
 * and task, then shows dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio250271Closure16 implements MetadataListener {

    final Radio250271 radio;
    final AudioItem item;

    Radio250271Closure16(final Radio250271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio250271.clearPendingItem(radio);
        // Title and description always come from the item, whatever the metadata holds.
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
        // The shoutcast field is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250271.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio250271.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
