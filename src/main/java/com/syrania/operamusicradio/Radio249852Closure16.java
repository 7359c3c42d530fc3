/*
 * Fills and shows track info from metadata read for one audio item: it closes dialog 3, sets the
 * radio's track-info fields from the item and the metadata, then opens dialog 2 and logs an
 * analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249852Closure16 implements MetadataListener {

    final AudioItem item;
    final Radio249852 radio;

    Radio249852Closure16(Radio249852 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        this.radio.removeDialog(3);
        Radio249852.clearPendingItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blanked so that no
        // values from an earlier track remain.
        if (trackinfo != null)
        {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is blanked whether or not metadata arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio249852.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio249852.clearPendingTask(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
