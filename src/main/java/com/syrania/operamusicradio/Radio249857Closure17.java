/*
 * Runnable that shows track info from the item alone. It clears the pending item and task, fills
 * in the title and description, blanks the other fields, and swaps dialog 3 for dialog 2.
 */
package com.syrania.operamusicradio;

final class Radio249857Closure17 implements Runnable {
	
	Radio249857Closure17(Radio249857 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio249857 radio;
	final AudioItem item;
	@Override
	public final void run()	 {
		 radio.removeDialog(3);
		 Radio249857.clearPendingItem(radio);
		 Radio249857.clearPendingTask(radio);
		 radio.trackInfoTitle = item.title;
		 // No metadata source is read here, so these fields stay empty.
		 radio.trackInfoArtist = "";
		 radio.trackInfoAlbum = "";
		 radio.trackInfoYear = "";
		 radio.trackInfoShoutcast = "";
		 radio.trackInfoDescription = item.description;
		 Radio249857.resetTrackInfoScroll(radio);
		 radio.showingTrackInfo = true;
		 radio.showDialog(2);
		 Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
