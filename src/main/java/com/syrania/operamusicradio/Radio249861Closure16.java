/*
 * Takes the metadata found for one audio item and fills the radio's track info fields from it,
 * then opens the track info display; the item's own title and description are used whether or not
 * metadata arrived.
 */
package com.syrania.operamusicradio;

final class Radio249861Closure16 implements MetadataListener {
	private final Radio249861 radio;
	private final AudioItem item;
	
	Radio249861Closure16(
		final Radio249861 radio,
		final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* MetadataListener */
	
	@Override
	public void onMetadata(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio249861.clearPendingItem(radio);

		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// Blank values, so that artist, album or year left from an earlier track are not shown
			// when no metadata came back.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio249861.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		Radio249861.clearPendingTask(radio);
		radio.showDialog(2);
		
		Analytics.trackEvent(
			"Radio", 
			"Show Track Info", 
			"MediaMetadata");
	}
}
