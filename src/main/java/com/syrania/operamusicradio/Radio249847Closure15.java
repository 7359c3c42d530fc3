package com.syrania.operamusicradio;

/**
 * Result listener for the StreamInfoTask so that the track info can be shown.
 */
final class Radio249847Closure15 implements StreamInfoTask.ResultListener {

    /** The instance of the Radio. */
    final Radio249847 radio;

    /** The current Track. */
    final AudioItem item;

    Radio249847Closure15(Radio249847 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats result) {
        Radio249847.showTrackInfo(radio, item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only the codes -3 and -1 keep the returned HTML in radio.lastBadHtml; any other error
        // code is dropped.
        if (statusCode == -3 ||
            statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
