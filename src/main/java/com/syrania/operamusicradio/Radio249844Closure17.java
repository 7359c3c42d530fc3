/*
 * Runnable that shows track info for one AudioItem from only its title and description, blanking
 * the other fields, and logs the event under an AssetFileDescriptor error label.
 */
package com.syrania.operamusicradio;

final class Radio249844Closure17 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio249844.clearPendingItem(radio);
        Radio249844.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249844.resetTrackInfoScroll(radio);
        // The flag is set before showDialog(2), the same order as the metadata path.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio249844 radio;
    final AudioItem item;

    Radio249844Closure17(Radio249844 radio249844, AudioItem audioitem)
    {
        radio = radio249844;
        item = audioitem;
    }
}
