/*
 * Fills the radio's track info fields when metadata for one AudioItem arrives, then replaces
 * dialog 3 with dialog 2 and logs the event.
 */
package com.syrania.operamusicradio;

final class Radio249853Closure16 implements MetadataListener {
	final Radio249853 radio;
	final AudioItem item;
	
	Radio249853Closure16(Radio249853 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo metadata) {
		radio.removeDialog(3);
        Radio249853.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, not null, while title and
		// description always come from the item.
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
        Radio249853.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio249853.clearPendingTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
