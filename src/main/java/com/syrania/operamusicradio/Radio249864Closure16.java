/*
 * Called with an item's metadata, it fills the radio's track-info fields from the metadata and the
 * item, closes dialog 3, clears the pending item and task, and opens dialog 2, logging
 * "MediaMetadata".
 */
package com.syrania.operamusicradio;

final class Radio249864Closure16 implements MetadataListener
{
    final Radio249864 radio;
    final AudioItem item;

    Radio249864Closure16(Radio249864 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio249864.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, but with artist, album and year set to empty
        // rather than left holding an earlier item's values.
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has shoutcast data, so the field is always blanked.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249864.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249864.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        return;
    }
}
