/*
 * Shows the track-info dialog with only the item's title and description, leaving every other
 * field blank, and logs it as an AssetFileDescriptor error.
 */
package com.syrania.operamusicradio;

final class Radio249848Closure17 implements Runnable {

	final Radio249848 radio;
	final AudioItem item;
	
	Radio249848Closure17(Radio249848 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio249848.clearPendingItem(radio);
		// Unlike the metadata path, the pending task is cleared before any field is set.
		Radio249848.clearPendingTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249848.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
