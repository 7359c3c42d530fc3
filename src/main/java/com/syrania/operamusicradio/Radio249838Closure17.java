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
		Radio249838.access$5200(radio);
		Radio249838.access$5400(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio249838.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
