/*
 * Handles the outcome of a StreamInfoTask for one audio item. Results go to
 * Radio249860.showTrackInfo along with the stored radio and item, and some errors keep their HTML
 * on the radio.
 */
package com.syrania.operamusicradio;

final class Radio249860Closure15 implements StreamInfoTask.ResultListener {
    final Radio249860 radio;
    final AudioItem item;

    Radio249860Closure15(Radio249860 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Radio249860.showTrackInfo(radio, item, stats);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 save the HTML, and any other code is ignored.
            case -3:
            case -1:
                radio.lastBad7Html = html;
                break;
            default:
        }
    }
}
