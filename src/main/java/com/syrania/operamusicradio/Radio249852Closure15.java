/*
 * Receives the outcome of a stream-info request for one audio item and hands the listener stats to
 * the radio's track-info display.
 */
package com.syrania.operamusicradio;

final class Radio249852Closure15 implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Radio249852 radio;

    Radio249852Closure15(Radio249852 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (i == -3 || i == -1)
            this.radio.lastBadHtml = s;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        Radio249852.showTrackInfo(this.radio, this.item, listenerstats);
    }
}
