/*
 * Handles metadata for one audio item. It closes dialog 3 and clears the pending item and task. It
 * then fills the outer radio's track info fields from the item and the metadata, opens dialog 2
 * and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249841Closure16 implements MetadataListener {
    final Radio249841 outer;

    final AudioItem item;

    Radio249841Closure16(final Radio249841 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio249841.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so values from an earlier item are not shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio249841.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Radio249841.clearPendingTask(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "MediaMetadata");
    }
}
