/*
 * Fills the radio's track-info fields for one item from a metadata lookup, then opens dialog 2 and
 * logs an analytics event, after first closing dialog 3 and clearing the pending item.
 */
package com.syrania.operamusicradio;

final class Radio249834Closure16 implements MetadataListener {
final Radio249834 radio;
final AudioItem item;

	Radio249834Closure16(Radio249834 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio249834.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked so values from
		// an earlier track are not shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on this path even when metadata is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249834.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio249834.clearPendingTask(radio);
		radio.showDialog(2);
		// The "MediaMetadata" label separates this path from the error fallback's event.
		Analytics.trackEvent(
		  "Radio",
		  "Show Track Info",
		  "MediaMetadata"
		);
	}
}
