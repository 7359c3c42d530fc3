/*
 * Closes dialog 3 and opens dialog 2 once metadata arrives. Title and description always come from
 * the item. Artist, album and year come from the metadata, or become empty strings when it is
 * null, and the shoutcast field is always blanked. The pending task is cleared only after the
 * fields are set, just before the dialog opens.
 */
package com.syrania.operamusicradio;

/**
* A completion callback for track information loads.
*
*/
final class TrackInfoLoadedCallback implements MetadataListener {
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
   public final void onMetadata(TrackInfo metadata) {
       radio.removeDialog(3);
       Radio249836.clearPendingItem(radio);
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
       Radio249836.resetTrackInfoScroll(radio);
       radio.showingTrackInfo = true;
       Radio249836.clearPendingTask(radio);
       radio.showDialog(2);
       Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
