package com.syrania.operamusicradio;

/**
* A completion callback for track information downloads.
*
*/
final class TrackInfoDownloadCallback implements StreamInfoTask.ResultListener {
   final Radio249836 radio;
   final AudioItem item;

   TrackInfoDownloadCallback(Radio249836 radio, AudioItem item) {
       this.radio = radio;
       this.item = item;
   }

   /**
    * Called when track information has been received.
    * @param trackInfo the TrackInfo that was downloaded
    */
   @Override
   public final void onResult(ListenerStats trackInfo) {
       // Display is left entirely to Radio249836.showTrackInfo(), with this callback's item and
       // the received info.
       Radio249836.showTrackInfo(radio, item, trackInfo);
   }

   /**
    * Called when an error occurs while downloading track information.
    * @param html text remembered for codes -1 and -3
    * @param code code of the error received
    */
   @Override
   public final void onError(String html, int code) {
       // Only codes -1 and -3 keep the html. Any other code is ignored and changes no state.
       if (code == -3 || code == -1) {
           radio.lastBadTrackInfoHtml = html;
       }
   }
}
