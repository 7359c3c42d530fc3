/*
 * Receives a stream-info lookup's outcome for one item: results go to showTrackInfo, and some
 * errors record the failing URL on the radio.
 */
package com.syrania.operamusicradio;

final class Radio249848Closure15 implements StreamInfoTask.ResultListener {

	final Radio249848 radio;
	final AudioItem item;
	
	Radio249848Closure15(Radio249848 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ListenerStats stats) {
		Radio249848.showTrackInfo(radio, item, stats);
	}

	@Override
	public final void onError(final String shoutCastUrl, final int errorCode) {
		// Only codes -3 and -1 store the URL; any other code changes nothing.
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = shoutCastUrl;
				break;
		}
	}
}
