/*
 * Fills the owner's track-info fields from media metadata for one audio item, then opens dialog 2,
 * after removing dialog 3 and clearing the owner's pending item.
 */
package com.syrania.operamusicradio;

final class Radio249863Closure16 implements MetadataListener {
    final Radio249863 owner;
    final AudioItem item;

    Radio249863Closure16(Radio249863 _owner, AudioItem _object) {
        owner = _owner;
        item = _object;
    }

    @Override
    public final void onMetadata(TrackInfo metadata) {
        owner.removeDialog(3);
        Radio249863.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path has no shoutcast text, so the field is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio249863.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio249863.clearPendingTask(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
