package com.syrania.operamusicradio;

/**
 * A task result listener that passes the stream info of an audio item to {@link Radio249846}.
 */
final class Radio249846Closure15 implements StreamInfoTask.ResultListener {

    final Radio249846 radio;

    final AudioItem item;

    /**
     * Constructs the listener.
     *
     * @param radio the activity to report to.
     * @param item  the audio item the info is for.
     */
    Radio249846Closure15(Radio249846 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats trackInfo) {
        // The stream info is passed on together with the item it was requested for.
        Radio249846.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String contentHtml, int error) {
        // Only the error codes -3 and -1 keep the returned content.
        if (error != -3 && error != -1) {
            return;
        }
        radio.lastBadHtml = contentHtml;
    }
}
