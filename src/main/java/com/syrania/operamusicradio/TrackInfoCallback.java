/*
 * Fills the radio's track-info fields when metadata for an item arrives, then swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class TrackInfoCallback implements MetadataListener {
    final Radio249856 radio; final AudioItem item;
	
	TrackInfoCallback(Radio249856 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo info) {
		radio.removeDialog(3);
		
		Radio249856.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, and the empty strings keep artist, album and year
        // from an earlier track out of it.
        if(info != null) {
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
        }
        else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249856.resetTrackInfoScroll(radio);
        
        radio.showingTrackInfo = true;
        Radio249856.clearPendingTask(radio);
        radio.showDialog(2);
        
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
