/*
 * Fills the radio's track-info fields from an item and its media metadata, then shows dialog 2.
 */
package com.syrania.operamusicradio;

final class Radio249848Closure16 implements MetadataListener {

	final Radio249848 radio;
	final AudioItem item;
	
	Radio249848Closure16(Radio249848 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio249848.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on this path whether or not metadata arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249848.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The pending task is cleared only after every field and the showing flag are set.
		Radio249848.clearPendingTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
