/*
 * Shows track info for one audio item using only its title and description. It first closes dialog
 * 3 and clears the pending item and task, then opens dialog 2 and logs an analytics event labelled
 * as an error.
 */
package com.syrania.operamusicradio;

final class Radio250266Closure17 implements Runnable {
    final Radio250266 radio;
    final AudioItem item;

    Radio250266Closure17(Radio250266 radio2, AudioItem audioItem) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio250266.clearPendingItem(this.radio);
        Radio250266.clearPendingTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // These are blanked so that values from an earlier item are not shown.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio250266.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
