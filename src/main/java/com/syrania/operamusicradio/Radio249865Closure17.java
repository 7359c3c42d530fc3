/*
 * Fallback Runnable that shows track info for an AudioItem with only its title and description.
 */
package com.syrania.operamusicradio;

final class Radio249865Closure17
    implements Runnable
{
    final Radio249865 radio;
    final AudioItem item;

    Radio249865Closure17(Radio249865 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Pending state is cleared before the fields are set, matching the metadata path.
        radio.removeDialog(3);
        Radio249865.clearPendingItem(radio);
        Radio249865.clearPendingTask(radio);
        radio.trackTitle = item.title;
        // Artist, album, year and shoutcast fields are blanked so nothing from an earlier track
        // stays visible.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio249865.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
