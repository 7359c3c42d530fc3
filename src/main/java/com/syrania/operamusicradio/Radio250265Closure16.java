/*
 * Metadata callback that removes dialog 3 and clears the pending item and task, then fills the
 * activity's track-info fields from the item and the received metadata. It then sets
 * showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio250265Closure16 implements MetadataListener {
    final Radio250265 radio;
    final AudioItem item;

    Radio250265Closure16(Radio250265 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio250265.clearPendingItem(radio);

        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than kept from an earlier track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio250265.resetTrackInfoScroll(radio);

        radio.showingTrackInfo = true;
        Radio250265.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
