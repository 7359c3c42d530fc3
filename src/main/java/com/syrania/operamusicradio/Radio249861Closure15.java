/*
 * Passes the outcome of a stream info lookup for one audio item back to the radio screen: a result
 * shows that item's track info, and some error codes keep the returned page body.
 */
package com.syrania.operamusicradio;

final class Radio249861Closure15 implements StreamInfoTask.ResultListener {
	private final Radio249861 radio;
	private final AudioItem item;
	
	Radio249861Closure15(
		final Radio249861 radio,
		final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* TrackInfoLookup.ResultListener */
	
	@Override
	public void onResult(final ListenerStats stats) {
		Radio249861.showTrackInfo(radio, item, stats);
	}
	
	@Override
	public void onError(final String bodyHtml, final int progress) {
		// Keeps the page body for the result codes -3 and -1
		switch (progress) {
		case -3:
		case -1:
			// Stored on the radio object, so each later error with one of these codes replaces the
			// body kept before.
			radio.lastBadTrackInfoHtml = bodyHtml;
			break;

		default:
			break;
		}
	}
}
