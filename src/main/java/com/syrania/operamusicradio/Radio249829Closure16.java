/*
 * Fills the radio's shared track-info fields from an item's metadata and then opens dialog 2 with
 * them. It closes dialog 3, clears the pending item and pending task, and logs a "MediaMetadata"
 * analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249829Closure16 implements MetadataListener {
final Radio249829 radio;

final AudioItem item;

  Radio249829Closure16(Radio249829 radio, AudioItem paramAudioItem) {
  this.radio = radio;
  this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackInfo info) {
  radio.removeDialog(3);
  Radio249829.clearPendingItem(radio);
  radio.trackInfoTitle = item.title;
  if (info != null) {
    radio.trackInfoArtist = info.artist;
    radio.trackInfoAlbum = info.album;
    radio.trackInfoYear = info.year;
  }
  else {
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
  }
  // The Shoutcast field is cleared on both branches, because metadata supplies nothing for it.
  radio.trackInfoShoutcast = "";
  radio.trackInfoDescription = item.description;
  Radio249829.resetTrackInfoScroll(radio);
  radio.showingTrackInfo = true;
  Radio249829.clearPendingTask(radio);
  radio.showDialog(2);
  Analytics.trackEvent("Radio", "Show Track Info",
      "MediaMetadata");
  }
  }
