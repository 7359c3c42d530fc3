/*
 * Shows one item's track info when no metadata is available: it closes dialog 3, clears the
 * pending item and task, keeps only title and description, blanks the other fields and opens
 * dialog 2.
 */
package com.syrania.operamusicradio;

final class Radio249834Closure17 implements Runnable {
final Radio249834 radio;
final AudioItem item;

	Radio249834Closure17(Radio249834 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio249834.clearPendingItem(radio);
		Radio249834.clearPendingTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249834.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// Logged with an error label, so analytics can count this fallback apart from the metadata
		// path.
		Analytics.trackEvent(
		  "Radio",
		  "Show Track Info",
		  "Error (AssetFileDescriptor)"
		);
	}
}
