/*
 * Hands the outcome of a StreamInfoTask for one AudioItem back to the Radio249862 activity: a
 * success passes the listener stats to showTrackInfo, while some errors keep the failing text on
 * the radio.
 */
package com.syrania.operamusicradio;

final class Radio249862Closure15 implements StreamInfoTask.ResultListener {
    final Radio249862 radio;
    final AudioItem item;

    Radio249862Closure15(Radio249862 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override // com.syrania.operamusicradio.StreamInfoTask.ResultListener
    public final void onResult(ListenerStats listenerStats) {
        Radio249862.showTrackInfo(radio, item, listenerStats);
    }

    @Override // com.syrania.operamusicradio.StreamInfoTask.ResultListener
    public final void onError(String bad, int statusCode) {
        // Only status codes -3 and -1 record the text; any other error code is ignored and leaves
        // lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = bad;
        }
    }
}
