/*
 * Receives the result of a stream info lookup for one audio item. A result goes to the radio's
 * track info display. An error stores the returned HTML only for the listed status codes.
 */
package com.syrania.operamusicradio;

final class Radio250268Closure15 implements StreamInfoTask.ResultListener {
	final Radio250268 radio;

	final com.syrania.operamusicradio.AudioItem item;
	Radio250268Closure15(final Radio250268 radio, final com.syrania.operamusicradio.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Radio250268.showTrackInfo(radio, item, stats);
	}

	@Override
	public final void onError(String last_bad_html, int http_status_code) {
		// For any status other than -3 or -1, lastBadHtml is left as it was.
		if (http_status_code != -3 && http_status_code != -1) {
			return;
		}
		this.radio.lastBadHtml = last_bad_html;
	}
}
