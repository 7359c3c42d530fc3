package com.syrania.operamusicradio;

/**
 * An action to run on the UI thread that shows the track info of an audio item without metadata.
 */
final class Radio249846Closure17 implements Runnable {

    /**
     * The activity that shows the track info.
     */
    final Radio249846 radio;

    /**
     * The audio item whose info we are getting.
     */
    final AudioItem item;

    /**
     * A new action that shows the track info of an audio item without metadata.
     *
     * @param radio the Radio249846 object to send the data back to.
     * @param item  the audio item we are getting info for.
     */
    Radio249846Closure17(Radio249846 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This must run on the UI thread because it changes dialogs. It shows the same fields as a
        // null-metadata result.
        radio.removeDialog(3);
        Radio249846.clearPendingItem(radio);
        Radio249846.clearPendingTask(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio249846.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The analytics label is how this path is told apart from a metadata result.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
