/*
 * Forwards a StreamInfoTask result with its AudioItem to Radio249853.showTrackInfo; on error codes
 * -3 or -1 the response is kept in lastBadHtml, and other codes are ignored.
 */
package com.syrania.operamusicradio;

final class Radio249853Closure15 implements StreamInfoTask.ResultListener {
	final Radio249853 radio;
	final AudioItem item;
	
	Radio249853Closure15(Radio249853 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String response, int code) {
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = response;
			break;
		}
	}

	@Override
	public final void onResult(ListenerStats info) {
		Radio249853.showTrackInfo(radio, item, info);
	}
}
