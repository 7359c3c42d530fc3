/*
 * Relays a stream-info lookup's result for one item to the radio's track-info display.
 */
package com.syrania.operamusicradio;

final class Radio249845Closure15 implements StreamInfoTask.ResultListener {
	private final Radio249845 radio;
	private final AudioItem item;

	Radio249845Closure15(Radio249845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
		Radio249845.showTrackInfo(radio, item, result);
	}

	@Override
	public final void onError(String info, int status) {
		// Only these two statuses store the info text; other errors change nothing.
		if (status == -3 || status == -1) {
			radio.lastBadTrackInfoHtml = info;
		}
	}
}
