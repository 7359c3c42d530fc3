package com.syrania.operamusicradio;

/**
 * A listener that shows the track info of an audio item with the metadata received for it.
 */
final class Radio249846Closure16 implements MetadataListener {

    /**
     * The activity that shows the track info.
     */
    final Radio249846 radio;

    /**
     * The audio item whose info we are getting.
     */
    final AudioItem item;

    /**
     * Creates a listener that shows the track info of an audio item.
     *
     * @param radio the Radio249846 object to send the data back to.
     * @param item  the audio item we are getting info for.
     */
    Radio249846Closure16(Radio249846 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending item and task are cleared before dialog 2 is shown.
        radio.removeDialog(3);
        Radio249846.clearPendingItem(radio);
        radio.trackTitle = item.title;
        // Null metadata shows the item's title and description with a blank artist, album and
        // year.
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
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio249846.resetTrackInfoScroll(radio);
        // All track fields and this flag are set before showDialog(2), which shows the track info.
        radio.showingTrackInfo = true;
        Radio249846.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
