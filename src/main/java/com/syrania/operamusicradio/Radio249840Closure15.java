/*
 * Passes a stream-info lookup's outcome back to the radio screen: a result goes to showTrackInfo
 * with the captured item, and an error may record the returned HTML.
 */
package com.syrania.operamusicradio;

final class Radio249840Closure15 implements StreamInfoTask.ResultListener {
    final Radio249840 radio;
    final AudioItem audioItem;

    Radio249840Closure15(Radio249840 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio249840.showTrackInfo(radio, audioItem, listenerStats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML.
        switch (code) {
            default:
                break;

            case -3:
            case -1:
                // Any other code leaves lastBadHtml unchanged.
                radio.lastBadHtml = html;
                break;
        }
    }
}
