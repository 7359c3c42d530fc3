/*
 * Fallback that shows dialog 2 for an item when its metadata is not used. Only the title and
 * description come from the item; the other track fields are emptied.
 */
package com.syrania.operamusicradio;

final class Radio250270Closure17 implements Runnable {
    final Radio250270 radio;
    final AudioItem item;

    Radio250270Closure17(Radio250270 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio250270.clearPendingItem(radio);
        Radio250270.clearPendingTask(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio250270.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This label marks the fallback path, separate from the "MediaMetadata" label used when
        // metadata arrives.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
