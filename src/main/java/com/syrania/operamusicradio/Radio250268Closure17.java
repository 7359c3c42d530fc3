/*
 * Shows track info built from the item alone, after closing dialog 3 and clearing the pending item
 * and task.
 */
package com.syrania.operamusicradio;

final class Radio250268Closure17 implements Runnable {
	final Radio250268 radio;

	final AudioItem item;
	Radio250268Closure17(final Radio250268 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio250268.clearPendingItem(this.radio);
		// Here the pending task is cleared before the fields are filled, whereas the metadata
		// listener clears it just before showing.
		Radio250268.clearPendingTask(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio250268.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		// The event label marks this as the error path, not the metadata path.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
