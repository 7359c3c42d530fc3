/*
 * Closes dialog 3, clears the radio's pending item and task, and then opens dialog 2 filled only
 * from the item: title and description come from it and every other track info field is set to an
 * empty string. It logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.syrania.operamusicradio;

/**
* Shows track info using only the current audio item's info and blanking out the other fields.
*
*/
final class ShowTrackInfoFallbackTask implements Runnable {
   final Radio249836 radio;
   final AudioItem item;

   ShowTrackInfoFallbackTask(Radio249836 radio, AudioItem item) {
       this.radio = radio;
       this.item = item;
   }

   @Override
   public final void run() {
       radio.removeDialog(3);
       Radio249836.clearPendingItem(radio);
       Radio249836.clearPendingTask(radio);
       radio.trackInfoTitle = item.title;
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       Radio249836.resetTrackInfoScroll(radio);
       radio.showingTrackInfo = true;
       radio.showDialog(2);
       Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
