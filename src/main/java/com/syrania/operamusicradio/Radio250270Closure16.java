/*
 * Fills the radio's track fields for one item from the metadata it receives. It closes dialog 3
 * and clears the pending item and task, then opens dialog 2 and logs the event.
 */
package com.syrania.operamusicradio;

final class Radio250270Closure16 implements MetadataListener {
    final Radio250270 radio;
    final AudioItem item;

    Radio250270Closure16(Radio250270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio250270.clearPendingItem(radio);
        radio.trackTitle = item.title;
        // With null metadata, artist, album and year become empty strings instead of keeping
        // values from an earlier track.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // TrackInfo supplies no shoutcast value, so this field is always cleared.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio250270.resetTrackInfoScroll(radio);
        // Set before showDialog(2), which is the last step.
        radio.showingTrackInfo = true;
        Radio250270.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
