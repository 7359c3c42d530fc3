package com.syrania.operamusicradio;

final class TrackInfoErrorTask implements Runnable {
    final Radio249856 radio; final AudioItem item;
	
	TrackInfoErrorTask(Radio249856 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio249856.clearPendingItem(radio);
        Radio249856.clearPendingTask(radio);

        radio.trackInfoTitle = item.title;
        // Blanks are set explicitly so nothing from an earlier track lingers in the shared radio
        // fields.
        radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        Radio249856.resetTrackInfoScroll(radio);
         
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
