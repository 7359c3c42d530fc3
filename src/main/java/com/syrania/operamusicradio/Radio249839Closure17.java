/*
 * Shows the track info dialog for an audio item without metadata: it clears pending item and task
 * state, takes the title and description from the item, blanks the other fields, shows dialog 2
 * and logs an error event.
 */
package com.syrania.operamusicradio;

final class Radio249839Closure17 implements Runnable {
    final Radio249839 radio;
    final AudioItem item;

    Radio249839Closure17(Radio249839 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void run() {
        // remove the track info change dialog
        radio.removeDialog(3);
        Radio249839.clearPendingItem(radio);
        Radio249839.clearPendingTask(radio);

        radio.trackInfoTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        // get the track description
        radio.trackInfoDescription = item.description;

        Radio249839.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;

        // display the track info
        radio.showDialog(2);

        // analytics (error)
        Analytics.trackEvent(
            "Radio",
            "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
