/*
 * Runnable that opens the track-info dialog with only the item's title and description, and logs
 * an analytics event labelled as an AssetFileDescriptor error.
 */
package com.syrania.operamusicradio;

final class Radio249829Closure17 implements Runnable {
final Radio249829 radio;

final AudioItem item;

  Radio249829Closure17(Radio249829 radio, AudioItem paramAudioItem) {
this.radio = radio;
this.item = paramAudioItem;
  }

  @Override
  public final void run() {
radio.removeDialog(3);
Radio249829.clearPendingItem(radio);
Radio249829.clearPendingTask(radio);
radio.trackInfoTitle = item.title;
// No metadata is available on this path, so artist, album, year and Shoutcast are always blanked.
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
Radio249829.resetTrackInfoScroll(radio);
radio.showingTrackInfo = true;
radio.showDialog(2);
// This label separates this path from the "MediaMetadata" event in analytics.
Analytics.trackEvent("Radio", "Show Track Info",
    "Error (AssetFileDescriptor)");
  }
  }
