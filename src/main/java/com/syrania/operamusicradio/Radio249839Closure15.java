/*
 * Callback for a stream info request about one audio item: a result goes with the radio and item
 * to showTrackInfo, and some errors keep the returned page.
 */
package com.syrania.operamusicradio;

final class Radio249839Closure15 implements StreamInfoTask.ResultListener {
    final Radio249839 radio;
    final AudioItem item;

    Radio249839Closure15(Radio249839 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void onError(String html, int statusCode) {
        // keep the page for the status codes -3 and -1
        if ((statusCode == -3) ||
            (statusCode == -1)) {
            // Other status codes leave any earlier stored page on the radio untouched.
            radio.lastBadHtml = html;
        }
    }

    @Override
    public void onResult(ListenerStats listenerStats) {
        Radio249839.showTrackInfo(radio, item, listenerStats);
    }

}
