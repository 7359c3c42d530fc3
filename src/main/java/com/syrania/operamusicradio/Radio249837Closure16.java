/*
 * Metadata callback that fills Radio249837's track-info fields for one audio item, then shows
 * dialog 2 after removing dialog 3 and clearing pending state.
 */
package com.syrania.operamusicradio;

final class Radio249837Closure16 implements MetadataListener {
	final Radio249837 radio;
	final AudioItem item;
	
	Radio249837Closure16(Radio249837 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio249837.clearPendingItem(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blanked and only
		// the item's title and description.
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
		radio.trackInfoDescription = item.description;
		Radio249837.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio249837.clearPendingTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
