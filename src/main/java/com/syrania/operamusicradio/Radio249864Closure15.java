/*
 * Passes a finished listener-stats lookup for one item to Radio249864.showTrackInfo; on error it
 * stores the message text only for codes -3 and -1.
 */
package com.syrania.operamusicradio;

final class Radio249864Closure15 implements StreamInfoTask.ResultListener
{
    final Radio249864 radio;
    final AudioItem item;

    Radio249864Closure15(Radio249864 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        Radio249864.showTrackInfo(radio, item, stats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code leaves lastBadTrackInfoHtml as it was.
        if(i == -3 || i == -1)
            radio.lastBadTrackInfoHtml = s;
    }
}
