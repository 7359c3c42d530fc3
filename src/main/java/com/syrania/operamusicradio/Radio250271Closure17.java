/*
 * Shows the track-info dialog for one item using only its title and description, with the
 * remaining fields blanked and an error event logged.
 */
package com.syrania.operamusicradio;

final class Radio250271Closure17 implements Runnable {

    final Radio250271 radio;

    final AudioItem item;

    Radio250271Closure17(final Radio250271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio250271.clearPendingItem(radio);
        Radio250271.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        // These fields are set to empty rather than left alone, so nothing from a previous item
        // shows up in dialog 2.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250271.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
