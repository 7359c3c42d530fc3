/*
 * Shows track info for one audio item without metadata: it closes dialog 3, clears the pending
 * item and task, sets only the title and description, opens dialog 2 and logs an error-labelled
 * event.
 */
package com.syrania.operamusicradio;

final class Radio249852Closure17
	implements Runnable
{

	final AudioItem item;
	final Radio249852 radio;

	Radio249852Closure17(Radio249852 radio, AudioItem audioItem)
		{
				this.radio = radio;
				this.item = audioItem;
		}

	@Override
	public final void run()
		{
				this.radio.removeDialog(3);
				Radio249852.clearPendingItem(this.radio);
				Radio249852.clearPendingTask(this.radio);
				this.radio.trackInfoTitle = this.item.title;
				// Blanking these overwrites any values left from an earlier track.
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
				this.radio.trackInfoShoutcast = "";
				this.radio.trackInfoDescription = this.item.description;
				Radio249852.resetTrackInfoScroll(this.radio);
				this.radio.showingTrackInfo = true;
				this.radio.showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
}
