/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and the shoutcast field left blank, and logs the event under the AssetFileDescriptor error
 * label.
 */
package com.syrania.operamusicradio;

final class Radio249861Closure17 implements Runnable {
	private final Radio249861 radio;
	private final AudioItem item;
	
	Radio249861Closure17(
		final Radio249861 radio,
		final AudioItem item) {
		super();
		
		this.radio = radio;
		this.item = item;
	}
	
	/* Runnable */
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Radio249861.clearPendingItem(radio);
		
		Radio249861.clearPendingTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249861.resetTrackInfoScroll(radio);
		
		// Set before showDialog(2), in the same order as the metadata path in
		// Radio249861Closure16.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		Analytics.trackEvent(
			"Radio", 
			"Show Track Info", 
			"Error (AssetFileDescriptor)");
	}
}
