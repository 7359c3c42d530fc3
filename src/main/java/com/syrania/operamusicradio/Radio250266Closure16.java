/*
 * Fills the radio's track-info fields from metadata for one audio item. It then swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio250266Closure16 implements MetadataListener {
    final Radio250266 radio;
    final AudioItem item;

    Radio250266Closure16(Radio250266 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio250266.clearPendingItem(this.radio);
        // Title and description always come from the item, never from the metadata.
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio250266.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio250266.clearPendingTask(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
