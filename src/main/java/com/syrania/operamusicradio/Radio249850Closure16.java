/*
 * Handles a metadata lookup for one item. It dismisses dialog 3, clears the pending item and task,
 * fills the radio's track-info fields, then opens dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio249850Closure16 implements MetadataListener {
    final Radio249850 radio;
final AudioItem item;

Radio249850Closure16(Radio249850 radio, AudioItem item){
						super();
						this.radio = radio;
						this.item = item;
	}

    @Override
    public final void onMetadata(TrackInfo metadata) {
					radio.removeDialog(3);
					Radio249850.clearPendingItem(radio);
					radio.trackInfoTitle = item.title;
					// A null result still opens the dialog. Artist, album and year become empty
					// strings, so values from an earlier item are not shown.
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
					Radio249850.resetTrackInfoScroll(radio);
					radio.showingTrackInfo = true;
					Radio249850.clearPendingTask(radio);
					radio.showDialog(2);
					Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
				}
}
