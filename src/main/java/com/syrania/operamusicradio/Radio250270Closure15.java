/*
 * Handles the outcome of a stream-info request for one item. A result goes to
 * Radio250270.showTrackInfo with the bound radio and item. Some errors keep their content on the
 * radio.
 */
package com.syrania.operamusicradio;

final class Radio250270Closure15 implements StreamInfoTask.ResultListener {
    final Radio250270 radio;
    final AudioItem item;

    Radio250270Closure15(Radio250270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio250270.showTrackInfo(radio, item, listenerStats);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Only error codes -3 and -1 store the content in lastBadHtml; any other error code is
        // ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = content;
    }
}
