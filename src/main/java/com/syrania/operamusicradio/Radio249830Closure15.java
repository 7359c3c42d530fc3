/*
 * Callback for a stream-info lookup on one item. A result passes the listener stats to
 * Radio249830.showTrackInfo; an error only records the returned html on the radio, and only for
 * codes -3 and -1.
 */
package com.syrania.operamusicradio;

final class Radio249830Closure15 implements StreamInfoTask.ResultListener {
    final Radio249830 radio;
    final AudioItem item;

    Radio249830Closure15(Radio249830 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int delayMillis) {
        // delayMillis is matched here as an error code, and any other value leaves lastBadHtml
        // unchanged.
        switch (delayMillis) {
            // Keep the response for these error codes.
            case -3:
            case -1: {
                radio.lastBadHtml = html;
                break;
            }
        }
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio249830.showTrackInfo(radio, item, listenerStats);
    }
}
