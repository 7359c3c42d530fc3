package com.syrania.operamusicradio;

/**
* A completion callback for track information loads.
*
*/
final class TrackInfoLoadedCallback implements TrackInfoCallback {
   final Radio249836 radio;
   final AudioItem item;

   TrackInfoLoadedCallback(Radio249836 radio, AudioItem item) {
       this.radio = radio;
       this.item = item;
   }

   /**
    * Called when track information has been loaded and is ready to display.
    */
   @Override
   public final void onTrackInfoLoaded(TrackMetadata metadata) {
       radio.removeDialog(3);
       radio.clearTrackInfoState();
       radio.trackInfoTitle = item.title;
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
       radio.updateTrackInfoViews();
       radio.showingTrackInfo = true;
       radio.prepareTrackInfoDialog();
       radio.showDialog(2);
       Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
