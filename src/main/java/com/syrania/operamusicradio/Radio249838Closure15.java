package com.syrania.operamusicradio;

/**
 * Passes listener stats results on to the radio activity and keeps the message of
 * certain failed requests.
 */
final class Radio249838Closure15 implements StreamInfoTask.ResultListener {
	final Radio249838 radio;
	final AudioItem audioItem;

	Radio249838Closure15(Radio249838 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) {
		Radio249838.showTrackInfo(radio, audioItem, listenerStats);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped
		// without effect.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = message;
		}
	}

}
