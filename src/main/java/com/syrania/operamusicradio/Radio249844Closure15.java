/*
 * Forwards a StreamInfoTask outcome for one AudioItem back to its Radio249844 activity.
 */
package com.syrania.operamusicradio;

final class Radio249844Closure15 implements StreamInfoTask.ResultListener
{
    Radio249844Closure15(Radio249844 radio249844, AudioItem audioitem)
    {
        radio = radio249844;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats trackinfo)
    {
        Radio249844.showTrackInfo(radio, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped silently.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio249844 radio;
    final AudioItem item;
}
