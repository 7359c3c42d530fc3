/*
 * Passes a StreamInfoTask outcome for one audio item to a Radio249858 instance, showing the
 * listener stats on success.
 */
package com.syrania.operamusicradio;

final class Radio249858Closure15 implements StreamInfoTask.ResultListener
{

    final Radio249858 radio;
    final AudioItem item;

    Radio249858Closure15(Radio249858 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        Radio249858.showTrackInfo(radio, item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two error codes keep the returned text
        if (i != -3 && i != -1)
        {
            return;
        }
        // Any other code, such as 0, returns first and leaves any earlier lastBadHtml in place.
        radio.lastBadHtml = s;
    }
}
