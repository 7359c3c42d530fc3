/*
 * Runnable that shows the track-info dialog for an item with only its title and description,
 * leaving the other fields empty, after closing dialog 3 and clearing the pending item and task.
 */
package com.syrania.operamusicradio;

final class Radio250267Closure17 implements Runnable
{
	final Radio250267 radio;
	final AudioItem item;
	
	Radio250267Closure17(Radio250267 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio250267.clearPendingItem(radio);
		Radio250267.clearPendingTask(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250267.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// This label tells this fallback path apart from the MediaMetadata path in the analytics
		// events.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
