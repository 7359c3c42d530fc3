/*
 * Fills the radio's track-info fields when metadata arrives for one audio item, then closes dialog
 * 3, clears the pending item and task, resets the scroll, marks track info as showing, opens
 * dialog 2 and logs the event.
 */
package com.syrania.operamusicradio;

final class Radio249858Closure16 implements MetadataListener
{

    final Radio249858 radio;
    final AudioItem item;

    Radio249858Closure16(Radio249858 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio249858.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // With null metadata these fields become empty strings, so values from an earlier item
            // never show in dialog 2.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Metadata carries no shoutcast value, so it is always blanked here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249858.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249858.clearPendingTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
