/*
 * Fills the radio's track info fields when metadata arrives for an item, then opens dialog 2 and
 * logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio250268Closure16 implements MetadataListener {
	final Radio250268 radio;

	final AudioItem item;
	Radio250268Closure16(final Radio250268 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final com.syrania.operamusicradio.TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio250268.clearPendingItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, with artist, album and year empty; the title
		// and description always come from the item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Every field is set and the scroll reset before showDialog(2) is called.
		Radio250268.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio250268.clearPendingTask(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
