/*
 * Shows track info for one audio item from only its title and description, after closing dialog 3
 * and clearing the radio's pending item and task.
 */
package com.syrania.operamusicradio;

final class Radio249858Closure17 implements Runnable
{

    final Radio249858 radio;
    final AudioItem item;

    Radio249858Closure17(Radio249858 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio249858.clearPendingItem(radio);
        Radio249858.clearPendingTask(radio);
        radio.trackInfoTitle = item.title;
        // Blanking these fields keeps values from an earlier item out of dialog 2.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249858.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
