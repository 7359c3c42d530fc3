/*
 * Copies a metadata result into the radio activity's track-info fields and replaces dialog 3 with
 * dialog 2; title and description always come from the audio item, and the shoutcast field is
 * always cleared.
 */
package com.syrania.operamusicradio;

/**
 * Handle MediaMetadata track info listener result
 */
final class Radio249838Closure16 implements MetadataListener {
	final Radio249838 radio;
	final AudioItem audioItem;

	Radio249838Closure16(Radio249838 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio249838.clearPendingItem(radio);
		radio.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio249838.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio249838.clearPendingTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
