/*
 * Fallback for when the item's metadata cannot be read. It shows the track-info dialog with only
 * the item's title and description, blanks every other field, and logs this error case.
 */
package com.syrania.operamusicradio;

final class Radio249850Closure17 implements Runnable {
    final Radio249850 radio;
final AudioItem item;

Radio249850Closure17(Radio249850 radio, AudioItem item){
						super();
						this.radio = radio;
						this.item = item;
	}

    @Override
    public final void run() {
					radio.removeDialog(3);
					Radio249850.clearPendingItem(radio);
					Radio249850.clearPendingTask(radio);
					radio.trackInfoTitle = item.title;
					// These are cleared so that values from an earlier item are not shown.
					radio.trackInfoArtist = "";
					radio.trackInfoAlbum = "";
					radio.trackInfoYear = "";
					radio.trackInfoShoutcast = "";
					radio.trackInfoDescription = item.description;
					Radio249850.resetTrackInfoScroll(radio);
					radio.showingTrackInfo = true;
					radio.showDialog(2);
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
				}
}
