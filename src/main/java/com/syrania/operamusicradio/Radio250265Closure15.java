/*
 * Callback for a stream-info request about one item that either shows the result or records the
 * error HTML.
 */
package com.syrania.operamusicradio;

final class Radio250265Closure15 implements StreamInfoTask.ResultListener {
    final Radio250265 radio;
    final AudioItem item;

    Radio250265Closure15(Radio250265 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats trackInfo) {
        Radio250265.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int statusCode) {
	switch (statusCode) {
	    // Only status codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored,
	    // and the earlier value stays.
	    case -3:
	    case -1:
	        radio.lastBadHtml = html;
	    default: break;
	}
    }
}
