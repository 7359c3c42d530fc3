/*
 * Callback that pairs a radio with an item: a stream-info result is handed with both to
 * showTrackInfo, and some failures keep their message on the radio.
 */
package com.syrania.operamusicradio;

final class Radio250267Closure15 implements StreamInfoTask.ResultListener
{
	final Radio250267 radio;
	final AudioItem item;
	
	Radio250267Closure15(Radio250267 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult (ListenerStats result)
	{
		Radio250267.showTrackInfo( radio, item, result );
	}
	
	@Override
	public final void onError (String error, int statusCode)
	{
		// Only status codes -3 and -1 store the error text in lastBadTrackInfo; any other failure
		// is dropped.
		if (statusCode != -3 && statusCode != -1)
			return;
		
		radio.lastBadTrackInfo = error;
	}
}
