/*
 * Fills the Radio249844 track-info fields from media metadata for one AudioItem, then swaps dialog
 * 3 for dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249844Closure16 implements MetadataListener
{

    @Override
    public final void onMetadata(TrackInfo trackmetadata)
    {
        radio.removeDialog(3);
        Radio249844.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with empty artist, album and year instead of
        // values.
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is cleared so a value left from an earlier item is not shown.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249844.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249844.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio249844 radio;
    final AudioItem item;

    Radio249844Closure16(Radio249844 radio249844, AudioItem audioitem)
    {
        radio = radio249844;
        item = audioitem;
    }
}
