/*
 * Shows track info for one item without metadata: it closes dialog 3, clears pending state, and
 * opens dialog 2 with only the title and description, logging an error label to analytics.
 */
package com.syrania.operamusicradio;

final class Radio249841Closure17 implements Runnable {
    final Radio249841 outer;

    final AudioItem item;

    Radio249841Closure17(final Radio249841 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio249841.clearPendingItem(outer);
        Radio249841.clearPendingTask(outer);
        outer.trackInfoTitle = item.title;
        // Blanking these fields keeps an earlier track's artist, album, year and shoutcast text
        // out of the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio249841.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
