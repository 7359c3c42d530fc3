/*
 * Shows the track-info dialog for an item without metadata: title and description come from the
 * item, every other field is emptied, and an analytics event labels the case as an error.
 */
package com.syrania.operamusicradio;

final class Radio249842Closure17 implements Runnable {

	private final AudioItem item;
	final Radio249842 radio;

	Radio249842Closure17(Radio249842 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		//close the loading dialog
		this.radio.removeDialog(3);

		// Both pending references are cleared before the fields are filled.
		Radio249842.clearPendingItem(this.radio);
		Radio249842.clearPendingTask(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		Radio249842.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		//show the track info dialog
		this.radio.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
