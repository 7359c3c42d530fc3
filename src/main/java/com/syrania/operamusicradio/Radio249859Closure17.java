/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanks
 * artist, album, year and shoutcast, and logs an analytics event under an error label.
 */
package com.syrania.operamusicradio;

final class Radio249859Closure17
    implements Runnable
{
    Radio249859Closure17(Radio249859 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio249859.clearPendingItem(radio);
        Radio249859.clearPendingTask(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        // The scroll is reset and the flag set before dialog 2 opens, as in the metadata path.
        Radio249859.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio249859 radio;
    final AudioItem item;
}
