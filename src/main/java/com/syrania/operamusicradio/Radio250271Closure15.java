/*
 * Passes the outcome of a stream-info lookup for one audio item back to the radio: a result goes
 * to Radio250271.showTrackInfo, and some errors store their message on the radio.
 */
package com.syrania.operamusicradio;

final class Radio250271Closure15 implements StreamInfoTask.ResultListener {

    final Radio250271 radio;

    final AudioItem item;

    Radio250271Closure15(final Radio250271 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats lastHtml) {
        Radio250271.showTrackInfo(radio, item, lastHtml);
    }

    @Override
    public final void onError(final String s, final int i) {
        // Only error codes -3 and -1 save the message in lastFailedHtml; any other code is
        // ignored.
        if (i == -3 || i == -1) {
            radio.lastFailedHtml = s;
        }
    }
}
