/*
 * Shows dialog 2 for one audio item with only its title and description, leaving artist, album,
 * year and shoutcast empty.
 */
package com.syrania.operamusicradio;

final class Radio249863Closure17 implements Runnable {
    final Radio249863 owner;
    final AudioItem item;

    Radio249863Closure17(Radio249863 _owner, AudioItem _object) {
        owner = _owner;
        item = _object;
    }

    @Override
    public final void run() {
        // This is the same cleanup the metadata path does, here done before any field is set.
        owner.removeDialog(3);
        Radio249863.clearPendingItem(owner);
        Radio249863.clearPendingTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio249863.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
