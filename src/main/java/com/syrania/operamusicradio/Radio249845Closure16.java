/*
 * Fills the radio's track-info fields from an item's media metadata and opens the info dialog,
 * replacing dialog 3.
 */
package com.syrania.operamusicradio;

final class Radio249845Closure16 implements MetadataListener {
	private final Radio249845 radio;
	private final AudioItem item;

	Radio249845Closure16(Radio249845 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo metadata) {
		radio.removeDialog(3);
		Radio249845.clearPendingItem(radio);

		// create dialog with response

		radio.trackInfoTitle = item.title;
		// A null metadata still opens the dialog, with artist, album and year blanked to empty
		// strings.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249845.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio249845.clearPendingTask(radio);
		// Called last, after every track-info field and the showing flag are set.
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
