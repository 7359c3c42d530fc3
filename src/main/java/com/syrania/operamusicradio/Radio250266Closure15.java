/*
 * Routes the outcome of a stream-info lookup for one audio item back to the radio: a result goes
 * to the track-info display, and some errors record the URL.
 */
package com.syrania.operamusicradio;

final class Radio250266Closure15 implements StreamInfoTask.ResultListener {
    final Radio250266 radio;
    final AudioItem item;

    Radio250266Closure15(Radio250266 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Radio250266.showTrackInfo(this.radio, this.item, stats);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reason codes -3 and -1 store the URL in lastBadHtml; any other code is dropped.
        switch (reason) {
            case -3:
            case -1:
                this.radio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
