/*
 * Shows track info for one audio item with no metadata: closes dialog 3, clears the pending item
 * and task, shows dialog 2 with only the item's title and description, and logs an error event.
 */
package com.syrania.operamusicradio;

final class Radio249854Closure17 implements Runnable {
    final Radio249854 outer;
    final AudioItem item;

    Radio249854Closure17(final Radio249854 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio249854.clearPendingItem(this.outer);
        Radio249854.clearPendingTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so values from a previously shown track
        // don't carry over.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio249854.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
