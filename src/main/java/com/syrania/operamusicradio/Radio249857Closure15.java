/*
 * Callback for a stream-info lookup on one item. A result goes to showTrackInfo along with the
 * radio and the item. Selected errors store the url argument on the radio.
 */
package com.syrania.operamusicradio;

final class Radio249857Closure15 implements StreamInfoTask.ResultListener {

	Radio249857Closure15(Radio249857 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio249857 radio;
	final AudioItem item;

	@Override
	public final void onResult(ListenerStats stats) {
		Radio249857.showTrackInfo(radio, item, stats);
	}
	
	@Override
	public final void onError(String url, int responseCode) {
		// Only result codes -3 and -1 keep the text
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		// Other codes leave the previously stored value unchanged.
		radio.lastBadTrackInfoHtml = url;
	}
}
