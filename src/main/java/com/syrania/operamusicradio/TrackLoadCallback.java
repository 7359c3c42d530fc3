package com.syrania.operamusicradio;

final class TrackLoadCallback implements StreamInfoTask.ResultListener {
	final Radio249856 radio; final AudioItem item;
	
	TrackLoadCallback(Radio249856 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats stats) {
		Radio249856.showTrackInfo(radio, item, stats);
	}

	@Override
	public final void onError(String result, int statusCode) {
		// Codes -3 and -1 both store the text as lastBadHtml, while any other code is dropped and
		// nothing is shown.
		if(statusCode == -3) {
			radio.lastBadHtml = result;
		}
		else if(statusCode == -1) {
			radio.lastBadHtml = result;
		}
	}
}
