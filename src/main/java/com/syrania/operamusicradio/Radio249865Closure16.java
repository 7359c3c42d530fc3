/*
 * Applies metadata read for one AudioItem to the radio. It closes dialog 3, clears the pending
 * item and task, and fills the track fields from the item and the TrackInfo. It then marks track
 * info as showing, opens dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249865Closure16
    implements MetadataListener
{
    final Radio249865 radio;
    final AudioItem item;

    Radio249865Closure16(Radio249865 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio249865.clearPendingItem(radio);
        radio.trackTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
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
        // Metadata never supplies this field, so it is always cleared.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio249865.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249865.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
