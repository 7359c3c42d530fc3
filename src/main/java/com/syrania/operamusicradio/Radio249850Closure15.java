/*
 * Routes a stream-info lookup back to a Radio249850 instance. A result is shown as track info for
 * the captured item, while errors -3 and -1 only record the returned HTML.
 */
package com.syrania.operamusicradio;

final class Radio249850Closure15 implements StreamInfoTask.ResultListener {
    final Radio249850 radio;
final AudioItem item;

Radio249850Closure15(Radio249850 radio, AudioItem item){
						super();
						this.radio = radio;
						this.item = item;
	}

    @Override
    public final void onResult(ListenerStats trackInfo) {
				Radio249850.showTrackInfo(radio, item, trackInfo);
			}

    @Override
    public final void onError(String html, int responseCode) {
				// Every other code is ignored, so any HTML stored earlier stays in place.
				switch (responseCode) {
				case -3:
				case -1:
					// Keep the response that came with these error codes.
					radio.lastBadTrackInfoHtml = html;
					break;
				default:
					break;
				}
			}
}
