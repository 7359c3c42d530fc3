package com.syrania.operamusicradio;

/* Shows the track info dialog with the metadata received for an item */
final class Radio249842Closure16 implements MetadataListener {

	private final AudioItem item;
	final Radio249842 radio;

	Radio249842Closure16(Radio249842 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo metadata) {
		
		//close the loading dialog
		this.radio.removeDialog(3);

		Radio249842.clearPendingItem(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		if (metadata != null) {
			// Fields are copied as they are, so a null value inside non-null metadata stays null.
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		}
		//anything missing gets an empty string
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Shoutcast info is always blank on this path, even when metadata arrived.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio249842.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio249842.clearPendingTask(this.radio);
		//show the track info dialog
		this.radio.showDialog(2);
		
		// The label keeps this path apart from the error path in Radio249842Closure17.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
