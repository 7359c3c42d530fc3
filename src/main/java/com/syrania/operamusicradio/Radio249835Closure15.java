/*
 * Callback for a stream info request about one item: a result is passed on to show the radio's
 * track info, and some error codes record the failing URL on the radio.
 */
package com.syrania.operamusicradio;

final class Radio249835Closure15 implements StreamInfoTask.ResultListener {

    final Radio249835 radio;
    final AudioItem item;

    Radio249835Closure15(final Radio249835 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.syrania.operamusicradio.StreamInfoTask.ResultListener
    public final void onResult(final ListenerStats info) {
        Radio249835.showTrackInfo(radio, item, info);
    }

    @Override // com.syrania.operamusicradio.StreamInfoTask.ResultListener
    public final void onError(final String url, int code) {
        // Only codes -3 and -1 record the URL; other error codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = url;
        }
    }
}
