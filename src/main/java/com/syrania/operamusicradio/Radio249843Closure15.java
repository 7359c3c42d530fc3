/*
 * Receives a StreamInfoTask result for one audio item on behalf of Radio249843: listener stats go
 * to showTrackInfo with the item, and on error only the page for reasons -3 and -1 is kept in
 * lastBadTrackInfoHtml.
 */
package com.syrania.operamusicradio;

final class Radio249843Closure15 implements StreamInfoTask.ResultListener {

    final Radio249843 radio;
    final AudioItem item;

    Radio249843Closure15(Radio249843 mRadio, AudioItem audioItem) {
        radio = mRadio;
        item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio249843.showTrackInfo(radio, item, listenerStats);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only these two error codes keep the returned page.
        if (reason != -3 && reason != -1) {
            return;
        }
        radio.lastBadTrackInfoHtml = html;
    }
}
