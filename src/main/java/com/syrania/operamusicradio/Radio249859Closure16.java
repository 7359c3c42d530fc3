/*
 * Handles metadata for one item: it closes dialog 3, clears the radio's pending item and task, and
 * takes the title and description from the item and the artist, album and year from the metadata.
 * It then opens dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249859Closure16
    implements MetadataListener
{
    Radio249859Closure16(Radio249859 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info)
    {
        radio.removeDialog(3);
        Radio249859.clearPendingItem(radio);
        radio.trackTitle = item.title;

        // A null info blanks all three fields, so values from an earlier track are not shown.
        if (info != null)
        {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }

        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        Radio249859.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249859.clearPendingTask(radio);

        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio249859 radio;
    final AudioItem item;
}
