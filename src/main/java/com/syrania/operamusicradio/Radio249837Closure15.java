/*
 * Forwards a stream-info lookup result for one audio item to Radio249837.showTrackInfo; on error
 * codes -3 or -1 it stores the returned HTML in lastBadHtml.
 */
package com.syrania.operamusicradio;

final class Radio249837Closure15 implements StreamInfoTask.ResultListener {
	final Radio249837 radio;
	final AudioItem item;
	
	Radio249837Closure15(Radio249837 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ListenerStats stats) {
		Radio249837.showTrackInfo(radio, this.item, stats);
	}

	@Override
	public void onError(String html, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = html;
		}
	}
}
