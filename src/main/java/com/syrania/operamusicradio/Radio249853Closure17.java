/*
 * Shows the track info dialog for one AudioItem with only its title and description, blanking
 * every other field, and logs the event under an error label.
 */
package com.syrania.operamusicradio;

final class Radio249853Closure17 implements Runnable {
	final Radio249853 radio;
	final AudioItem item;
	
	Radio249853Closure17(Radio249853 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        Radio249853.clearPendingItem(radio);
        // Pending item and task are cleared before the fields are set.
        Radio249853.clearPendingTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249853.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
