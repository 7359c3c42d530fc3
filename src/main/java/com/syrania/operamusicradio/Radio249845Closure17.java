/*
 * Opens the radio's track-info dialog for an item using only its title and description, clearing
 * the pending state first.
 */
package com.syrania.operamusicradio;

final class Radio249845Closure17 implements Runnable {
	private final Radio249845 radio;
	private final AudioItem item;

	Radio249845Closure17(Radio249845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio249845.clearPendingItem(radio);

		// create dialog with response

		Radio249845.clearPendingTask(radio);

		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always blanked here, unlike the metadata path.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249845.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
