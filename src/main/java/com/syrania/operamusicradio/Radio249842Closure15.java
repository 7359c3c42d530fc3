package com.syrania.operamusicradio;

/* Passes the track info result for an item on to the radio activity */
final class Radio249842Closure15 implements StreamInfoTask.ResultListener {

	/**
	 * Other error codes change nothing here, so an earlier lastBadHtml value stays as it was.
	 */
	private final AudioItem item;
	final Radio249842 radio;

	Radio249842Closure15(Radio249842 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Radio249842.showTrackInfo(this.radio, item, stats);
	}

	@Override
	public final void onError(String text, int errorCode) {
	
		//keep the response text only for the error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = text;
		}
	}

}
