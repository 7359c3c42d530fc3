/*
 * Handles a stream-info lookup for one audio item: a result goes to the radio's track-info display
 * together with that item.
 */
package com.syrania.operamusicradio;

final class Radio249834Closure15 implements StreamInfoTask.ResultListener {
	final Radio249834 radio;
	final AudioItem item;

	Radio249834Closure15(Radio249834 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Radio249834.showTrackInfo(radio, item, stats);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only reasons -3 and -1 keep the returned HTML on the radio; any other error code is
		// ignored.
		if (reason == -3 || reason == -1) {
			radio.lastBadTrackInfoHtml = html;
		}
	}
}
