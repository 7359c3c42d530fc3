/*
 * Metadata callback that closes dialog 3, clears the radio's pending item and task, and fills the
 * radio's track-info fields from the item and the metadata. It then raises the showingTrackInfo
 * flag, opens dialog 2 and logs an analytics event.
 */
package com.syrania.operamusicradio;

final class Radio250267Closure16 implements MetadataListener
{
	final Radio250267 radio;
	final AudioItem item;
	
	Radio250267Closure16(Radio250267 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata (TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio250267.clearPendingItem(radio);

		radio.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog; artist, album and year become empty strings
		// instead of null.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250267.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio250267.clearPendingTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
