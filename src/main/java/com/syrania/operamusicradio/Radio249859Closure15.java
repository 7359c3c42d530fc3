/*
 * Listener for one item's stream-info lookup that passes results with the item to the radio's
 * static showTrackInfo; errors only store their text.
 */
package com.syrania.operamusicradio;

final class Radio249859Closure15 implements StreamInfoTask.ResultListener
{
    Radio249859Closure15(Radio249859 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int code)
    {
        switch (code)
        {
            // Only codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
            case -3:
            case -1:
                radio.lastBadHtml = result;
                break;
        }
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        Radio249859.showTrackInfo(radio, item, stats);
    }

    final Radio249859 radio;
    final AudioItem item;
}
