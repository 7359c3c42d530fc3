/*
 * Runs when metadata cannot be read and still shows dialog 2, filled with only the audio item's
 * title and description while artist, album, year and shoutcast are blanked.
 */
package com.syrania.operamusicradio;

/**
 * Handle error result from MediaMetadata listener - show dialog with limited info.
 */
final class Radio249838Closure17 implements Runnable {
	final Radio249838 radio;
	final AudioItem audioItem;

	Radio249838Closure17(Radio249838 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio249838.clearPendingItem(radio);
		Radio249838.clearPendingTask(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio249838.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The label tells this fallback apart from the metadata success path, which reports
		// "MediaMetadata".
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
