/*
 * Runnable fallback that shows the track-info dialog with only the item's title and description,
 * blanking the artist, album, year and Shoutcast fields, and logs the event as an
 * AssetFileDescriptor error.
 */
package com.syrania.operamusicradio;

final class Radio250265Closure17 implements Runnable {
    final Radio250265 radio;
    final AudioItem item;

    Radio250265Closure17(Radio250265 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio250265.clearPendingItem(radio);

        Radio250265.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio250265.resetTrackInfoScroll(radio);

        // The fields and flag are all set before showDialog(2), so any dialog code that reads them
        // sees this item's values.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
