/*
 * Receives results from a stream info task for one radio and item: a result is passed to
 * showTrackInfo, and for exit codes -3 or -1 the returned HTML is stored on the radio.
 */
package com.syrania.operamusicradio;

final class Radio249849Closure15 implements StreamInfoTask.ResultListener {
    final Radio249849 radio;
    final AudioItem item;

    Radio249849Closure15(Radio249849 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio249849.showTrackInfo(this.radio, this.item, listenerStats);
    }

    @Override
    public final void onError(String html, int exitCode) {
        // Both listed codes store the HTML; every other code does nothing.
        switch (exitCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
            default:
        }
    }
}
