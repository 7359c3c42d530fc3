/*
 * Runnable that shows track info for one audio item using only its title and description, blanking
 * the other fields after removing dialog 3 and clearing pending state, and logs it as an
 * AssetFileDescriptor error.
 */
package com.syrania.operamusicradio;

final class Radio249837Closure17 implements Runnable {
	final Radio249837 radio;
	final AudioItem item;
	
	Radio249837Closure17(Radio249837 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Radio249837.clearPendingItem(radio);
		Radio249837.clearPendingTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249837.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
