/*
 * Handles metadata arriving for one audio item: closes dialog 3, fills the outer screen's
 * track-info fields from the item and the metadata, shows dialog 2 and logs the event.
 */
package com.syrania.operamusicradio;

final class Radio249854Closure16 implements MetadataListener {
    final Radio249854 outer;
    final AudioItem item;

    Radio249854Closure16(final Radio249854 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackInfo info) {
        this.outer.removeDialog(3);
        Radio249854.clearPendingItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so an earlier
        // track's values don't remain.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This path never supplies Shoutcast data, so that field is cleared.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio249854.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        Radio249854.clearPendingTask(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
