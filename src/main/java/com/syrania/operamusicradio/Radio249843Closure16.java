/*
 * Fills Radio249843's track-info fields from metadata for one item and opens dialog 2. Title and
 * description come from the item, while artist, album and year come from the TrackInfo or become
 * empty strings when it is null. Dialog 3 is removed and the pending item and task are cleared
 * first, and the event is logged to Analytics.
 */
package com.syrania.operamusicradio;

final class Radio249843Closure16 implements MetadataListener {

    final Radio249843 radio;
    final AudioItem item;

    Radio249843Closure16(Radio249843 mRadio, AudioItem audioItem) {
        radio = mRadio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo track) {

        radio.removeDialog(3);
        Radio249843.clearPendingItem(radio);

        // Title.
        radio.trackInfoTitle = item.title;
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No Shoutcast info.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        Radio249843.resetTrackInfoScroll(radio);

        radio.showingTrackInfo = true;

        Radio249843.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
