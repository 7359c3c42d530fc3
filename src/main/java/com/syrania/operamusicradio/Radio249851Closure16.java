/*
 * Shows track info once metadata arrives for one AudioItem. It closes dialog 3, clears the pending
 * item and task, fills the screen's track-info fields, opens dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249851Closure16 implements MetadataListener {
    final Radio249851 radio;
    final AudioItem audioItem;

    Radio249851Closure16(Radio249851 param, AudioItem loadingAudioItem) {
        super();
        this.radio = param;
        this.audioItem = loadingAudioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackMetadata) {
        radio.removeDialog(3);
        Radio249851.clearPendingItem(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left at older values.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;

        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";

        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio249851.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249851.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");

    }
}
